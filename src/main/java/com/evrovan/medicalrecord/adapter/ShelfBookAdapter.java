/*
 * Binds the shelf grid, telling the add cell from book cells by whether the entry's id is null and
 * inflating a different layout for each. The two view types keep the list from handing an add cell
 * back to be filled as a book, or a book cell back as the add cell.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * The shelf grid: the books (view type 0) and the trailing "add" cell (type 1, the entry without id).
 * Ids are the positions and stable, so the grid's checked ids are positions.
 */
public class ShelfBookAdapter extends ItemListAdapter<MedicalBook> {

    private LayoutInflater inflater;

    public ShelfBookAdapter(LayoutInflater inflater, ArrayList<MedicalBook> books) {
        super(books);
        this.inflater = inflater;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids let the grid keep its checked ids across data changes.
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // An entry with a null id gets type 1, the add cell; any other entry gets type 0.
        return items.get(position).getId() == null ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) != 0) {
            // The add cell binds no data, so a reused type-1 view is returned unchanged.
            return convertView != null ? convertView : inflater.inflate(R.layout.shelf_book_add_item, parent, false);
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.shelf_book_item, parent, false);
        }
        MedicalBook book = items.get(position);
        NetWorkImageView cover = (NetWorkImageView) convertView.findViewById(R.id.cover_img);
        cover.cancel();
        cover.setUrl(book.getImg());
        ((TextView) convertView.findViewById(R.id.title)).setText(book.getBookName());
        // The check view is visible only for editable books and GONE otherwise, which also clears
        // it on reused cells.
        convertView.findViewById(R.id.check).setVisibility(book.isEditable() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
