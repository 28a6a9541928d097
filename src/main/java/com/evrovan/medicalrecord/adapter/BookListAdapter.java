/*
 * Binds each book list entry to a book_list_item row, giving the entry's cover url to the row's
 * NetWorkImageView and its name to the text view.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.BookListItem;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * 书单列表：封面和书单名
 */
public class BookListAdapter extends ItemListAdapter<BookListItem> {

    public BookListAdapter(ArrayList<BookListItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list offers none to reuse; passing parent with
        // attachToRoot false gives the row the parent's layout params without adding it.
        if (convertView == null) {
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance())
                    .inflate(R.layout.book_list_item, parent, false);
        }
        BookListItem item = items.get(position);
        NetWorkImageView img = (NetWorkImageView) convertView.findViewById(R.id.img);
        // A reused row may still hold an earlier position's cover, so the image view is cancelled
        // before it gets this item's url.
        img.cancel();
        img.setUrl(item.getImg());
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getName());
        return convertView;
    }
}
