/*
 * Search-with-suggestions screen configured entirely from Intent extras. initParams copies the
 * main type, type, prefilled query, tag and result kind into inherited fields. init, after the
 * parent's init, uses type to choose the suggestion operation and the input hint, then prefills
 * the search box. Type strings must match a listed value exactly; any other value leaves the
 * operation and hint as the parent set them.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evrovan.medicalrecord.R;

public class SuggSearchActivity extends ToolSearchWithSuggActivity {

	/**
	 * The constants below are the Intent extra names that callers use to configure this screen, as
	 * gotoSugg in ToolAudioEntryActivity does.
	 */
	public static final String TAG = "SuggSearchActivity";
	public static final String TAGNAME = "综合提示";
	public static final String SUGG_TAG = "tag";
	public static final String MAINTYPE = "main_type";
	public static final String TYPE = "type";
	public static final String RES_TYPE = "res_type";
	public static final String SUGG_QUERY = "suggQuery";
	
	// 跳转过来后EditText自动填充
	private String suggQuery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_sugg);
		init();
	}
	
	/**
	 * A null query or tag becomes an empty string, so later code can call length() on the query. A
	 * missing RES_TYPE extra defaults to LIST_TYPE; mainType and type may stay null.
	 */
	@Override
	protected void initParams() {
		Intent intent = this.getIntent();
		mainType = intent.getStringExtra(MAINTYPE);
		type = intent.getStringExtra(TYPE);
		suggQuery = intent.getStringExtra(SUGG_QUERY);
		tag = intent.getStringExtra(SUGG_TAG);
		res = intent.getIntExtra(RES_TYPE, LIST_TYPE);
		if(suggQuery == null)
			suggQuery = "";
		if(tag == null)
			tag = "";
	}
	
	@Override
    protected void init() {
    	super.init();
    	// Without both types there is nothing to configure, so the screen keeps the parent's
    	// defaults and gets no prefilled text.
    	if(mainType == null || type == null)
    		return;
    	initSuggOp(type);
    	initSuggHint(type);
    	isSuggShow = true;
    	if(mSearchQuery != null) {
    		mSearchQuery.requestFocus();
    		mSearchQuery.setText(suggQuery);
        	// Puts the cursor after the prefilled text; suggQuery is never null here because
        	// initParams replaces null with "".
        	mSearchQuery.setSelection(suggQuery.length());
    	}
    }
	
	/**
	 * Maps the type to the operation name stored in suggOp. Two types also depend on res: with res
	 * equal to LIST_TYPE, 中医典籍 gives book and 有声讲堂 gives ya_audio; any other res gives book_all or
	 * ya_audio_combine.
	 */
	private void initSuggOp(String type) {
    	if("方剂".equals(type)) {
    		suggOp = "zyb_presc_suggestion";
    	} else if("中药".equals(type)) {
    		suggOp = "herb";
    	} else if("名家医案".equals(type)) {
    		suggOp = "zyb_case_suggestion";
    	} else if("经络穴位".equals(type)) {
    		suggOp = "zyb_point";
    	} else if("功效".equals(type)) {
    		suggOp = "herb_class";
    	} else if("疾病".equals(type)) {
    		suggOp = "ya_points_disease";
    	} else if("经典视频".equals(type)) {
    		suggOp = "ya_video_expert";
    	} else if("中医典籍".equals(type)) {
    		if(res == LIST_TYPE)
    			suggOp = "book";
    		else
    			suggOp = "book_all";
    	} else if("中成药".equals(type)) {
    		suggOp = "ya_patent_presc";
    	} else if("有声讲堂".equals(type)) {
    		if(res == LIST_TYPE)
    			suggOp = "ya_audio";
    		else
    			suggOp = "ya_audio_combine";
    	} else if("专辑".equals(type)) {
    		suggOp = "ya_audio_album";
    	} else if("典籍全文".equals(type)) {
    		suggOp = "book";
    	}
    }
    
    /**
     * Returns early when the parent supplied no search box; otherwise sets the matching hint, and
     * several types share the same hint.
     */
    private void initSuggHint(String type) {
    	if(mSearchQuery == null)
    		return;
		if("方剂".equals(type)) {
    		mSearchQuery.setHint("输入方剂名");
    	} else if("中药".equals(type)) {
    		mSearchQuery.setHint("输入药材名");
    	} else if("名家医案".equals(type)) {
    		mSearchQuery.setHint("输入疾病名");
    	} else if("经络穴位".equals(type)) {
    		mSearchQuery.setHint("输入穴位或疾病名");
    	} else if("功效".equals(type)) {
    		mSearchQuery.setHint("输入药材名");
    	} else if("疾病".equals(type)) {
    		mSearchQuery.setHint("输入穴位或疾病名");
    	} else if("经典视频".equals(type)) {
    		mSearchQuery.setHint("输入视频名或主讲人");
    	} else if("中医典籍".equals(type)) {
    		mSearchQuery.setHint("输入书名或作者");
    	} else if("中成药".equals(type)) {
    		mSearchQuery.setHint("输入中成药名");
    	} else if("有声讲堂".equals(type)) {
    		mSearchQuery.setHint("输入音频名");
    	} else if("专辑".equals(type)) {
    		mSearchQuery.setHint("输入音频名");
    	} else if("典籍全文".equals(type)) {
    		mSearchQuery.setHint("输入书籍内容关键字");
    	}
    }
	
	/**
	 * Closes the screen and also hides the keyboard.
	 */
	@Override
	public void onQuit() {
		finish();
		hideSoftInput();
	}
}
