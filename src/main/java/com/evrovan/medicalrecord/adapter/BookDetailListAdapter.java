/*
 * Lists books with a cover, a title, a summary and one action button whose role depends on the
 * book's fav id. A fav id of "0" makes the button add the book to the shelf; any other value makes
 * it open the reader. Each button finds its book and position through a Pair stored as its tag at
 * bind time, so clicks follow the row's current book after recycling. Adding runs a sync module
 * for a one-book list, and reading starts ReaderActivity from the activity passed in.
 */
package com.evrovan.medicalrecord.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ReaderActivity;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.module.SyncMedicalBookModule;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

public class BookDetailListAdapter extends android.widget.BaseAdapter {
    private ArrayList<MedicalBook> medicalBooks;
    private Activity activity;

    public BookDetailListAdapter(Activity activity, ArrayList<MedicalBook> medicalBooks) {
        this.medicalBooks = medicalBooks;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Expects a non-null list.
        return medicalBooks.size();
    }

    @Override
    public Object getItem(int position) {
        return medicalBooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (medicalBooks == null || position >= medicalBooks.size()) {
            return null;
        }
        MedicalBook medicalBook = medicalBooks.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.book_detail_list_item, parent, false);
        }
        NetWorkImageView imageView = (NetWorkImageView) convertView.findViewById(R.id.cover_img);
        TextView mTitle = (TextView) convertView.findViewById(R.id.title);
        TextView mProfile = (TextView) convertView.findViewById(R.id.profile);
        TextView mAdd = (TextView) convertView.findViewById(R.id.add);
        // Cancels any cover load still running for the book this recycled row showed before, then
        // starts the new one.
        imageView.cancel();
        imageView.setUrl(medicalBook.getImg());
        mTitle.setText(medicalBook.getBookName());
        mProfile.setText(medicalBook.getAbs());
        // The tag is refreshed on every bind, so a click always reads the book now in this row.
        mAdd.setTag(new Pair<MedicalBook, Integer>(medicalBook, position));
        // Both branches set a new click listener, replacing the one a recycled row carried.
        if (!"0".equals(medicalBook.getFavId())) {
            mAdd.setOnClickListener(null);
            mAdd.setText("阅读");
            mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Pair<MedicalBook, Integer> pair = (Pair<MedicalBook, Integer>) v.getTag();
                    if (pair != null) {
                        gotoRead(pair.first);
                    }
                }
            });
        } else {
            mAdd.setText("加入书架");
            mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Pair<MedicalBook, Integer> pair = (Pair<MedicalBook, Integer>) v.getTag();
                    if (pair != null) {
                        // Only the position is passed. addToShelf looks it up again in the current
                        // list and does nothing if the list no longer reaches that position.
                        addToShelf(pair.second);
                    }
                }
            });
        }
        return convertView;
    }

    private void addToShelf(int position) {
        if (medicalBooks != null && position < medicalBooks.size()) {
            MedicalBook book = medicalBooks.get(position);
            ArrayList<MedicalBook> books = new ArrayList<>();
            books.add(book);
            // A fresh module is built for each click and given a one-element list holding just
            // this book.
            SyncMedicalBookModule medicalBookModule = new SyncMedicalBookModule(books);
            medicalBookModule.sync();
        }
    }

    private void gotoRead(MedicalBook medicalBook) {
        // Without an activity, a tap on the read button does nothing.
        if (activity != null) {
            Intent intent = new Intent(activity, ReaderActivity.class);
            // These extra keys must match the keys the receiving activity reads.
            intent.putExtra("book_id", medicalBook.getId());
            intent.putExtra("book_name", medicalBook.getName());
            intent.putExtra("fav_id", medicalBook.getFavId());
            intent.putExtra("book_desc", medicalBook.getAbs());
            intent.putExtra("book_img", medicalBook.getImg());
            intent.putExtra("book_author", medicalBook.getAuthor());
            intent.putExtra("book_dynasty", medicalBook.getDynasty());
            activity.startActivity(intent);
        }
    }
}
