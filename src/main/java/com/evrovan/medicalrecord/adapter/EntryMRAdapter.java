/*
 * Binds medical-record entries to list rows in two layouts. Items whose type is
 * EntryMRItem.IMGTYPE get a layout with three network image slots, and all other items get a
 * layout without images. getItemViewType folds every other type into NORMALTYPE, so the list only
 * hands back a recycled row of the same layout, and getView relies on this when it reuses the
 * row's cached EntryMRHolder. Each bind refills every text field; for image rows it also clears
 * the image slots before assigning up to three URLs.
 */
package com.evrovan.medicalrecord.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.util.AppUtil;

import java.util.ArrayList;

/**
 * ListView-adapter of EntryMedicalRecordItem
 */
public class EntryMRAdapter extends android.widget.BaseAdapter {

    /**
     * Held by reference, not copied. Every element is cast to EntryMRItem when read, so any other
     * object in the list throws ClassCastException.
     */
    private ArrayList<Object> entryMRItems;

    /**
     * Number of row layouts; it must match the two values getItemViewType can return.
     */
    private static final int COUNT = 2;

    public EntryMRAdapter(ArrayList<Object> entryMRItems) {
        this.entryMRItems = entryMRItems;
    }

    @Override
    public int getCount() {
        return entryMRItems.size();
    }

    @Override
    public Object getItem(int position) {
        return entryMRItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int type = ((EntryMRItem)entryMRItems.get(position)).getType();
        // Any type other than IMGTYPE is reported as NORMALTYPE, so the list sees exactly two view
        // types whatever other types the model carries.
        if (type != EntryMRItem.IMGTYPE) type = EntryMRItem.NORMALTYPE;
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EntryMRItem entryMRItem = (EntryMRItem)entryMRItems.get(position);
        View listView = convertView;
        // A row is inflated only when there is nothing to recycle, and its layout is chosen from
        // the item's own type, in step with getItemViewType.
        if (listView == null) {
            if (entryMRItem.getType() == EntryMRItem.IMGTYPE) {
                listView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.mr_img, parent, false);
            } else {
                listView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.mr_no_img, parent, false);
            }
        }

        // The holder is built once per inflated row and stored as the row's tag, so recycled rows
        // skip the findViewById lookups.
        EntryMRHolder holder = (EntryMRHolder)listView.getTag();
        if (holder == null) {
            // Placeholder bitmap passed to each image slot through setFailedBitmap; it is decoded
            // once for each newly built holder.
            Bitmap failedBitmap = BitmapFactory.decodeResource(MedicalRecordApplication.getInstance().getResources(), R.drawable.holder);

            ImageView mSubSequent = (ImageView) listView.findViewById(R.id.subsequent);
            TextView mDiseaseTitle = (TextView) listView.findViewById(R.id.disease);
            TextView mUpdateTime = (TextView) listView.findViewById(R.id.updateTime);
            TextView mPatient = (TextView) listView.findViewById(R.id.patient);
            TextView mJudge = (TextView) listView.findViewById(R.id.judge);
            TextView mShow = (TextView) listView.findViewById(R.id.show);

            holder = new EntryMRHolder(mSubSequent, mDiseaseTitle, mUpdateTime, mPatient, mJudge, mShow);

            // Only the image layout has the three slots, so for other rows the holder's image
            // array stays null.
            if (entryMRItem.getType() == EntryMRItem.IMGTYPE) {
                NetWorkImageView[] netWorkImageViews = new NetWorkImageView[3];
                netWorkImageViews[0] = (NetWorkImageView) listView.findViewById(R.id.img_1);
                netWorkImageViews[1] = (NetWorkImageView) listView.findViewById(R.id.img_2);
                netWorkImageViews[2] = (NetWorkImageView) listView.findViewById(R.id.img_3);
                for (NetWorkImageView netWorkImageView : netWorkImageViews) {
                    netWorkImageView.setFailedBitmap(failedBitmap);
                }
                holder.setImgs(netWorkImageViews);
            }

            listView.setTag(holder);

        }

        // A subsequent value of 0 picks the list_chuzheng icon, and any other value picks
        // list_fuzheng.
        holder.mSubSequent.setImageResource((entryMRItem.getSubSequent() == 0) ? R.drawable.list_chuzheng : R.drawable.list_fuzheng);
        holder.mDiseaseTitle.setText(entryMRItem.getDisease());
        // AppUtil.getUpdateTime formats the text from the current clock and the item's update
        // timestamp.
        holder.mUpdateTime.setText(AppUtil.getUpdateTime(System.currentTimeMillis(), entryMRItem.getUpdateTimestamp(), true));
        holder.mPatient.setText(this.genderPatient(entryMRItem));
        holder.mJudge.setText(entryMRItem.getJudge());
        holder.mShow.setText(entryMRItem.getShowSummary());

        if (entryMRItem.getType() == EntryMRItem.IMGTYPE) {
            NetWorkImageView[] imgs = holder.getImgs();
            if (imgs != null) {
                int len = imgs.length;
                // A recycled row may still be loading or showing the previous item's images, so
                // each slot's pending request is cancelled and its bitmap cleared before new URLs
                // are set.
                for (int i = 0; i < len; i++) {
                    imgs[i].cancel();
                    imgs[i].setImageBitmap(null);
                }
                int showImgs = 0;
                // Fills the slots in order with at most three image URLs; showImgs ends as the
                // number of slots used.
                for (int i = 0, len1 = imgs.length, length = entryMRItem.getImgUrls().size(); i < len1 && i < length; i++) {
                    imgs[i].setUrl(entryMRItem.getImgUrls().get(i));
                    showImgs ++;
                }
                // If a slot is still free, the first prescription image goes into it. For example,
                // two image URLs fill slots 0 and 1, so the prescription image lands in slot 2;
                // with three or more image URLs it is not shown.
                if (showImgs < imgs.length && entryMRItem.getPrescriptionImgs() != null && entryMRItem.getPrescriptionImgs().size() > 0) {
                    imgs[showImgs].setUrl(entryMRItem.getPrescriptionImgs().get(0));
                }
            }
        }

        return listView;
    }

    /**
     * Caches one row's child views; mImgs is set only for image rows.
     */
    private static class EntryMRHolder {

        public ImageView mSubSequent;
        public TextView mDiseaseTitle;
        public TextView mUpdateTime;
        public TextView mPatient;
        public TextView mJudge;
        public TextView mShow;
        public NetWorkImageView[] mImgs;

        public EntryMRHolder(ImageView subSequent, TextView diseaseTitle, TextView updateTime, TextView patient, TextView judge, TextView show) {
            this.mSubSequent = subSequent;
            this.mDiseaseTitle = diseaseTitle;
            this.mUpdateTime = updateTime;
            this.mPatient = patient;
            this.mJudge = judge;
            this.mShow = show;
        }

        public void setImgs(NetWorkImageView[] imgs) {
            this.mImgs = imgs;
        }

        public NetWorkImageView[] getImgs() {
            return this.mImgs;
        }
    }

    /**
     * Builds the patient line as name, sex and age, separated by two spaces. A null or empty name
     * becomes 无名氏, and the name is passed to AppUtil.cutCharacterByLength with a limit of 20. Age
     * -1 leaves the age part empty. Sex 1 maps to 男, 0 to 女, and any other value to nothing. For
     * example, with sex 2 and age -1 the line is the cut name followed by four spaces.
     */
    private String genderPatient(EntryMRItem entryMRItem) {
        String name = entryMRItem.getName();
        if (name == null | "".equals(name)) name = "无名氏";
        String ageString = "";
        if (entryMRItem.getAge() != -1) {
            ageString += entryMRItem.getAge();
        }

        return AppUtil.cutCharacterByLength(name, 20) + "  " + (entryMRItem.getSex() == 1 ? "男" : entryMRItem.getSex() == 0 ? "女" : "")
                + "  " + ageString;
    }
}
