/*
 * Shows a bottom-anchored dialog with a grid of tools built from a JSON array the caller passes
 * in. onCreate inflates one cell per array element and gives it either a remote image or a bundled
 * icon chosen by the element's id. It stores the element itself on the cell as its tag. The grid's
 * click listener reads that tag back, then either opens the book screen or follows the element's
 * url, and logs the click.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.MedicalBookActivity;
import com.evrovan.medicalrecord.adapter.CommonAdapter;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolDialog extends Dialog {
    private Activity mActivity;
    /**
     * Read only in onCreate, so the grid reflects the array as it was when the dialog was first
     * created.
     */
    private JsonArray mData;

    public ToolDialog(Activity activity, JsonArray data){
        super(activity, R.style.dialog);
        mActivity = activity;
        mData = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_dialog);
        Window window = getWindow();
        window.setWindowAnimations(R.style.bottom_in_out);
        // Full width, only as tall as its content, pinned to the bottom of the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Fallback icons for known ids, used only when an element has no img; an id missing from
        // this map leaves the icon view untouched.
        HashMap<String, Integer> map = new HashMap<>();
        map.put("herb", R.drawable.yao_icon);
        map.put("presc", R.drawable.fang_icon);
        map.put("book", R.drawable.dianji_icon);
        map.put("case", R.drawable.yian_icon);
        map.put("video", R.drawable.shiping_icon);
        map.put("audio", R.drawable.jiangtang_icon);
        map.put("weiwen", R.drawable.news_icon);
        map.put("point", R.drawable.xuewei_icon);
        map.put("patent_presc", R.drawable.zhongchengyao_icon);
        map.put("more", R.drawable.gengduo_icon);

        GridView gridView = (GridView) findViewById(R.id.tools_grid);
        ArrayList<View> views = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        for (JsonElement e: mData){
            // Gson's getAsJsonObject throws IllegalStateException if an element is not an object,
            // which would abort onCreate.
            JsonObject jo = e.getAsJsonObject();
            // Missing fields default to empty strings, so the length check below also covers an
            // absent img.
            String id = DefaultGsonUtil.getAsString(jo, "id", "");
            String title = DefaultGsonUtil.getAsString(jo, "title", "");
            String img = DefaultGsonUtil.getAsString(jo, "img", "");
            // Passing the grid as parent with attachToRoot false gives the cell the grid's layout
            // params without adding it; the adapter hands it to the grid later.
            View v = inflater.inflate(R.layout.discovery_tool_item, gridView, false);
            NetWorkImageView icon = (NetWorkImageView) v.findViewById(R.id.tool_icon);
            TextView name = (TextView) v.findViewById(R.id.tool_name);
            name.setText(title);
            if (img.length() == 0) {
                if (map.containsKey(id)) icon.setImageResource(map.get(id));
            } else {
                icon.setUrl(img);
            }
            // The whole object rides on the view so the click handler can read id, url and title
            // without indexing into mData, which matters because skipping "more" makes grid
            // positions differ from array indices.
            v.setTag(jo);
            // The "more" entry is fully built but never added, so it never appears in the grid.
            if (!"more".equals(id)) views.add(v);
        }

        gridView.setAdapter(new CommonAdapter(views));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonObject jsonObject = (JsonObject) view.getTag();
                // Only id "book" opens the in-app book screen with extra tag "1"; every other id,
                // including an empty one, goes to AppUtil.gotoUrl with its url, or an empty string
                // if url is absent.
                if (!"book".equals(DefaultGsonUtil.getAsString(jsonObject, "id", ""))) {
                    AppUtil.gotoUrl(DefaultGsonUtil.getAsString(jsonObject, "url", ""), mActivity);
                } else {
                    Intent intent = new Intent(mActivity, MedicalBookActivity.class);
                    intent.putExtra("tag", "1");
                    mActivity.startActivity(intent);
                }
                // position counts only the shown cells; for an array [herb, more, book], tapping
                // book logs position 1.
                UigsUtil.pbUigsClickLog("normal", "DiscoveryFragment", "首页", "tool_pop",
                        "工具弹出框", "", position, DefaultGsonUtil.getAsString(jsonObject, "title", ""), "", null);
            }
        });
    }
}
