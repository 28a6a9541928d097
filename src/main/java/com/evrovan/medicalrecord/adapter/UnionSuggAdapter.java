/*
 * Renders mixed suggestion rows for an auto-complete list: section headers, plain keyword rows, a
 * more row and search results with highlighted text. getItemViewType maps each UnionSuggestionItem
 * to a layout index. getView uses that same index to choose the layout to inflate and to decide
 * how to fill a recycled row. Search-result rows turn <em> markup in the item text into colored
 * spans through Html.fromHtml.
 */
package com.evrovan.medicalrecord.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.UnionSuggestionItem;

import java.util.ArrayList;

/**
 * Auto-complete-input view for union, BPCS, medicine
 */
public class UnionSuggAdapter extends android.widget.BaseAdapter {

    /**
     * Each element is cast to UnionSuggestionItem; the list may be null.
     */
    private ArrayList<Object> items;

    /**
     * Number of view types reported to the list; every index getItemViewType returns must stay
     * below this.
     */
    private static final int TYPE_COUNT = 6;

    public UnionSuggAdapter(ArrayList<Object> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null list give null instead of throwing.
        return (items != null && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null && position < items.size()) {
            UnionSuggestionItem suggestionItem = (UnionSuggestionItem)items.get(position);

            int type;
            // TOPSECTION items share the header layout (type 0) and SEARCHMORE items use the more
            // layout (type 2). Any other item's own type is used directly as its view type.
            if (suggestionItem.getItemType() == UnionSuggestionItem.TOPSECTION) {
                // header
                type = 0;
            } else if (suggestionItem.getItemType() == UnionSuggestionItem.SEARCHMORE) {
                // more
                type = 2;
            } else {
                type = suggestionItem.getItemType();
            }
            return type;
        }
        // Out-of-range positions fall back to type 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (items == null || position >= items.size()) {
            return null;
        }

        View listView = convertView;
        // Layouts exist for types 0, 1, 2 and 5. The list only passes back a recycled row of the
        // same type, so a reused row already has the layout the branches below expect.
        if (listView == null) {

            if (getItemViewType(position) == 0) {
                listView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.section_header_item, parent, false);
            } else if (getItemViewType(position) == 1) {
                listView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.section_content_item, parent, false);
            } else if (getItemViewType(position) == 2) {
                listView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.section_more_item, parent, false);
            } else if (getItemViewType(position) == 5) {
                // search type
                listView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.section_search_item, parent, false);
            }

        }

        UnionSuggestionItem suggestionItem = (UnionSuggestionItem)items.get(position);
        if (getItemViewType(position) == 0) {
            // The divider is reset to visible first, because a recycled header may have had it
            // hidden. It is then hidden only when the item is the top section, so other type-0
            // headers show it.
            View divider = listView.findViewById(R.id.section_divider);
            divider.setVisibility(View.VISIBLE);
            if (suggestionItem.getItemType() == UnionSuggestionItem.TOPSECTION) {
                divider.setVisibility(View.GONE);
            }
            TextView mHeader = (TextView)listView.findViewById(R.id.section_header);
            mHeader.setText(suggestionItem.getKeyword());
        } else if (getItemViewType(position) == 1) {
            TextView mContent = (TextView)listView.findViewById(R.id.section_content);
            mContent.setText(suggestionItem.getKeyword());
        } else if (getItemViewType(position) == 2) {
            TextView mMore = (TextView)listView.findViewById(R.id.section_more);
        } else if (getItemViewType(position) == 5) {

            TextView mContent = (TextView)listView.findViewById(R.id.section_content);
            // The keyword and section title are joined as 《keyword》- title, with each <em> tag
            // swapped for a font tag in color #982225 before parsing. For example, keyword
            // a<em>b</em> and title c give 《a<font color="#982225">b</font>》- c, which shows b in
            // that color.
            mContent.setText(Html.fromHtml("《"
                    + suggestionItem.getKeyword().replace("<em>", "<font color=\"#982225\">").replace("</em>", "</font>")
                    + "》- "
                    + suggestionItem.getSectionTitle().replace("<em>", "<font color=\"#982225\">").replace("</em>", "</font>")));
            TextView mSummary = (TextView)listView.findViewById(R.id.section_summary);
            // The summary gets the same <em> to colored-font conversion before it is parsed.
            mSummary.setText(Html.fromHtml(suggestionItem.getSummary().replace("<em>", "<font color=\"#982225\">")
                    .replace("</em>", "</font>")));

        }

        return listView;

    }

}
