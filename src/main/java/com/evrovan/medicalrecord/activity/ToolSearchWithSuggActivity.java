/*
 * Base search screen that sends each typed query to a suggestion service and turns the JSON reply
 * into a flat list of header, entry and "more" rows. It also keeps a search history stored per
 * tag, which is shown while the query box is empty. onPostSuggQuery encodes the input and starts
 * an AsyncNetWorkTask. That task's reply reaches onSuccess, which picks doProcessList or
 * doProcessSection by res. A click on a row leads to a web page, a native detail screen, the book
 * reader or SuggSearchActivity. The protected fields suggOp, res, mainType, type and tag steer the
 * requests and the parsing. ToolHistoryUtil reads and writes historyQue, and updateHistoryData
 * copies historyQue into historyItems, the list behind the history adapter.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.ToolHistoryAdapter;
import com.evrovan.medicalrecord.adapter.UnionSuggAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.SearchHistoryEvent;
import com.evrovan.medicalrecord.model.UnionSuggestionItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.ToolHistoryUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 工具栏带联想输出的搜索
 */
public abstract class ToolSearchWithSuggActivity extends	AbstractWithSuggActivity implements ResponseCallBack {
	
	protected static final int MORE_SUGG_REQUEST = 0;
	// 类别：0代表list不带二级标题；1代表带二级标题
	protected static final int LIST_TYPE = 0;
	/**
	 * onSuccess compares res against LIST_TYPE and SECTION_TYPE to choose the parser. The same res
	 * value is also sent as the res parameter of the zyb_suggestion request, so the request and
	 * the parsing use one setting.
	 */
	protected static final int SECTION_TYPE = 1;
	// 联想op配置数据
	protected static final HashMap<String, Pair<String, String>> SUGG_CONFIG_DATA = new HashMap<String, Pair<String, String>>();
	private static final String TAG = "ToolSearchWithSuggActivity";
	private static final String TAGNAME = "ToolSearchWithSuggActivity";
	/**
	 * doProcessSection compares each section's "more" field with HAS_MORE; only a value of exactly
	 * 1 adds a trailing "more" row.
	 */
	private static final int HAS_MORE = 1;
	private static final int NO_MORE = 0;
	/**
	 * Request code used by both launches of SuggSearchActivity; onActivityResult matches on it to
	 * reload the history.
	 */
	protected static final int SUGG_REQUEST = 0;
	// 联想op
	protected String suggOp = "";
	// 每类联想显示的个数
	protected int num = NUM;
	/**
	 * NUM is static, so it is set before any instance field initializer runs; num above therefore
	 * starts at 15 unless NUM is reassigned before an instance is built.
	 */
	protected static int NUM = 15;
	// 是否处理二级标题
	protected int res = 0;
	// 主类型
	protected String mainType = "";
	// 二级类型
	protected String type = "";
	// 各个搜索activity不同的tag
	protected String tag = "";
	// 清空搜索历史
	protected View mClean;
	// 当前联想查询词
	private String suggQuery;
	// 联想历史
	protected ListView mHistory;
	// 历史容器
	protected View mHistoryContainer;
	// 历史数据
	protected Deque<UnionSuggestionItem> historyQue;
	// 历史适配器
	protected BaseAdapter historyAdapter;
	// 历史item
	protected ArrayList<UnionSuggestionItem> historyItems;
	
	/**
	 * A single event object is reused for every post from loadHistoryDataAsync; it carries no data
	 * and only signals that historyQue was reloaded.
	 */
	private SearchHistoryEvent event;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 初始化操作数据
	 */
	@Override
	protected void init() {
		super.init();
		// The event must exist before any history load can post it.
		event = new SearchHistoryEvent();
		// Registration makes onEventMainThread receive SearchHistoryEvent posts; onDestroy undoes
		// it.
		EventBus.getDefault().register(this);
		// 初始化搜索历史
		initSearchHistory();
	}
	
	/**
	 * 加载历史数据
	 */
	private void loadHistoryDataAsync() {
		// Hands the reload to DataManager.execute instead of running it here. The receiver
		// rebuilds historyItems after the post, so the adapter list is only touched in
		// onEventMainThread.
		DataManager.execute(new Runnable() {
			@Override
			public void run() {
				ToolHistoryUtil.loadHistoryData(historyQue, tag);
				// greenrobot EventBus delivers this post to onEventMainThread on the main thread,
				// whatever thread runs this Runnable.
				EventBus.getDefault().post(event);
			}
		});
	}
	
	/**
	 * Any SearchHistoryEvent, from any sender, triggers a rebuild of the history list from
	 * historyQue.
	 */
	public void onEventMainThread(SearchHistoryEvent event) {
		updateHistoryData();
	}
	
	/**
	 * 初始化历史
	 */
	private void initSearchHistory() {
		// 搜索历史
		historyQue = new LinkedList<UnionSuggestionItem>();
		// historyQue and historyItems are created before the adapter and the listeners, because
		// the listeners and updateHistoryData read them.
		mHistory = (ListView) findViewById(R.id.history);
		historyItems = new ArrayList<UnionSuggestionItem>();
		historyAdapter = new ToolHistoryAdapter(historyItems);
		mHistory.setAdapter(historyAdapter);
		mHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The bounds check guards against a click on a position past the current list, for
				// example one delivered after the history was cleared.
				if (position < historyItems.size()) {
					UnionSuggestionItem item = historyItems.get(position);
					if (item != null) {
						MobClickAgentUtil.onEvent(getApplicationContext(),
								"sugg_" + item.getItemType() + "_history");
						// Only the H5 and NATIVE show types open anything; other values make the
						// click do nothing beyond the analytics event.
						int type = item.getShowType();
						if (type == UnionSuggestionItem.H5) {
							onGotoWeb(item);
						} else if (type == UnionSuggestionItem.NATIVE) {
							onGotoNative(item);
						}
					}
				}
			}
		});
		mHistoryContainer = findViewById(R.id.history_container);
		mClean = findViewById(R.id.clean);
		mClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(getApplicationContext(), "sugg_clean_history");
				// Clears the stored history for this tag, then empties the visible list and hides
				// its container.
				ToolHistoryUtil.cleanHistory(historyQue, tag);
				updateHistoryData();
				mHistoryContainer.setVisibility(View.GONE);
			}
		});
		// The first load runs synchronously on the calling thread, so the history is already
		// filled when the screen first shows; later reloads go through loadHistoryDataAsync.
		ToolHistoryUtil.loadHistoryData(historyQue, tag);
		updateHistoryData();
	}

	/**
	 * 初始化联想列表
	 */
	@Override
	protected void initSuggList() {
		mSugg = (ListView) findViewById(R.id.sugg);
		items = new ArrayList<>();
		adapter = new UnionSuggAdapter(items);
		mSugg.setAdapter(adapter);
		// 默认空字符串
		if (tag == null) {
			// tag is passed to intents and to ToolHistoryUtil later, so a null tag becomes an
			// empty string here.
			tag = "";
		}
		mSugg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores clicks when the list is missing or the position is stale, since items is
				// rebuilt on every suggestion reply.
				if (items == null || position >= items.size()) {
					return;
				}
				UnionSuggestionItem item = (UnionSuggestionItem) items.get(position);
				// Section headers are rows in the same list but take no action.
				if (item.getItemType() == UnionSuggestionItem.SECTION
						|| item.getItemType() == UnionSuggestionItem.TOPSECTION) {
					return;
				} else if (item.getItemType() == UnionSuggestionItem.MORE) {
					MobClickAgentUtil.onEvent(getApplicationContext(),
							"sugg_" + item.getItemType());
					// 更多
					String main_type = item.getMainType();
					String type = item.getType();
					// The query is read fresh from the text box at click time and handed to
					// SuggSearchActivity.
					String suggQuery = "";
					if (mSearchQuery.getText() != null) {
						suggQuery = mSearchQuery.getText().toString();
					}
					// 打开联想界面
					Intent suggIntent = new Intent(ToolSearchWithSuggActivity.this, SuggSearchActivity.class);
					suggIntent.putExtra("main_type", main_type);
					suggIntent.putExtra("type", type);
					suggIntent.putExtra("suggQuery", suggQuery);
					suggIntent.putExtra("tag", tag);
					startActivityForResult(suggIntent, SUGG_REQUEST);
				} else if (item.getItemType() == UnionSuggestionItem.NORMAL) {
					MobClickAgentUtil.onEvent(getApplicationContext(),
							"sugg_" + item.getItemType());
					// 打开其他界面
					if (item != null) {
						String suggQuery = "";
						if (mSearchQuery.getText() != null) {
							suggQuery = mSearchQuery.getText().toString();
						}
						// 更新历史item
						int type = item.getShowType();
						// H5 entries are always written to the history. Native entries are written
						// only for the three types listed below; the rest open without being
						// recorded.
						if (type == UnionSuggestionItem.H5) {
							// 打开webview
							ToolHistoryUtil.updateLocalHistory(item, historyQue, tag);
							updateHistoryData();
							onGotoWeb(item);
						} else if (type == UnionSuggestionItem.NATIVE) {
							// 打开Native页面
							// 如果是有声讲堂、专辑、中医典籍需要放入到搜索历史记录中
							if ("有声讲堂".equals(item.getType()) || "专辑".equals(item.getType()) || "中医典籍".equals(item.getType())) {
								// 更新历史item
								ToolHistoryUtil.updateLocalHistory(item, historyQue, tag);
								updateHistoryData();
							}
							onGotoNative(item);
						}
						// UigsTag 联想统计
						HashMap<String, String> pgtSession = new HashMap<String, String>();
						pgtSession.put("suggQuery", suggQuery);
						UigsUtil.pbUigsClickLog("sugg_tag", TAG, TAGNAME, item.getType(), "", "", position, item.getKeyword(), "", pgtSession);
					}
				} else if (item.getItemType() == 5) {
					// 典籍全文
					MobClickAgentUtil.onEvent(getApplicationContext(), "sugg_" + item.getItemType());
					// An item of type 5 opens the book reader only if its type is 典籍全文 and it has
					// a non-empty id; otherwise the click is only counted.
					if ("典籍全文".equals(item.getType()) && (item.getId() != null) && !"".equals(item.getId())) {
						String suggQuery = "";
						if (mSearchQuery.getText() != null) {
							suggQuery = mSearchQuery.getText().toString();
						}
						Intent bookIntent = new Intent(MedicalRecordApplication.getInstance(), MedicalBookDetailActivity.class);
						bookIntent.putExtra("book_id", item.getId());
						bookIntent.putExtra("from", "book_search");
						bookIntent.putExtra("section_num", item.getSectionNum());
						// section_query takes the field set by the last onPostSuggQuery call, not
						// the local text read just above, so it matches the query that produced
						// this row.
						bookIntent.putExtra("section_query", ToolSearchWithSuggActivity.this.suggQuery);
						bookIntent.putExtra("section_start", item.getSectionStart());
						startActivity(bookIntent);
						// UigsTag 联想统计
						HashMap<String, String> pgtSession = new HashMap<String, String>();
						pgtSession.put("suggQuery", suggQuery);
						UigsUtil.pbUigsClickLog("sugg_tag", TAG, TAGNAME, item.getType(), "", "", position, item.getKeyword(), "", pgtSession);
					}
				} else if (item.getItemType() == 6) {
					// 典籍全文 更多
					String main_type = item.getMainType();
					String type = item.getType();
					String suggQuery = "";
					if (mSearchQuery.getText() != null) {
						suggQuery = mSearchQuery.getText().toString();
					}
					// 打开联想界面
					Intent suggIntent = new Intent(ToolSearchWithSuggActivity.this, SuggSearchActivity.class);
					suggIntent.putExtra("main_type", main_type);
					suggIntent.putExtra("type", type);
					suggIntent.putExtra("suggQuery", suggQuery);
					// Full-text "more" passes the fixed tag book_search_tag instead of this
					// screen's tag.
					suggIntent.putExtra("tag", "book_search_tag");
					startActivityForResult(suggIntent, SUGG_REQUEST);
				}
			}
		});
	}
	
	/**
	 * 更新历史数据
	 */
	private void updateHistoryData() {
		// 更新历史记录列表数据
		if (historyItems != null && historyQue != null && historyAdapter != null) {
			// Rebuilds historyItems in queue order, so the list shows the same order as
			// historyQue; nothing happens until all three objects exist.
			historyItems.clear();
			Iterator<UnionSuggestionItem> iterator = historyQue.iterator();
			while (iterator.hasNext()) {
				UnionSuggestionItem histroyItem = iterator.next();
				historyItems.add(histroyItem);
			}
			// 通知历史列表更新
			historyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 打开webview
	 */
	protected void onGotoWeb(UnionSuggestionItem item) {
		String url = item.getDataUrl();
		// Items without a url, or with an empty one, do nothing.
		if (item.getDataUrl() != null && !"".equals(url)) {
			Intent intent = new Intent(this, ToolbarWebViewActivity.class);
			// The parameters are joined with &, so a url such as …?id=7 becomes
			// …?id=7&mid=…&uid=…&app=ya&os=android&ver=….
			intent.putExtra("webview_open_url", url
					   + "&mid=" + AppConfig.MID 
					   + "&uid=" + AppConfig.UID 
					   + "&app=ya" 
					   + "&os=android"
					   + "&ver=" + AppConfig.VERSION);
			startActivity(intent);
		}
	}
	
	/**
	 * 打开Native
	 */
	protected void onGotoNative(UnionSuggestionItem item) {
		// Each branch returns early when its required field is empty: id for audio, book and
		// album, keyword for 功效 and 名家医案. A type that matches no branch leaves intent null, and
		// nothing starts.
		Intent intent = null;
		String id = item.getId();
		String keyword = item.getKeyword();
		if ("有声讲堂".equals(item.getType())) {
			if (id == null || "".equals(id)) {
				return;
			}
			intent = new Intent(this, ToolAudioDetailActivity.class);
			intent.putExtra("detail_id", id);
		} else if ("中医典籍".equals(item.getType())) {
			if (id == null || "".equals(id)) {
				return;
			}
			intent = new Intent(this, MedicalBookDetailActivity.class);
			intent.putExtra("book_id", id);
		} else if ("功效".equals(item.getType())) {
			if (keyword == null || "".equals(keyword)) {
				return;
			}
			intent = new Intent(this, ToolSearchResultActivity.class);
			intent.putExtra("from", ToolSearchResultActivity.FROM_EFFECT);
			intent.putExtra("query", keyword);
		} else if ("名家医案".equals(item.getType())) {
			if (keyword == null || "".equals(keyword)) {
				return;
			}
			intent = new Intent(this, ToolSearchResultActivity.class);
			intent.putExtra("from", ToolSearchResultActivity.FROM_CASE);
			intent.putExtra("query", keyword);
		}  else if ("专辑".equals(item.getType())) {
			if (id == null || "".equals(id)) {
				return;
			}
			intent = new Intent(this, ToolAudioEntryActivity.class);
			intent.putExtra("albumId", id);
			intent.putExtra("from", ToolAudioEntryActivity.FROM_SUGG);
		} else if ("有声讲堂".equals(item.getType())) {
			if (id == null || "".equals(id)) {
				return;
			}
			intent = new Intent(this, ToolAudioDetailActivity.class);
			intent.putExtra("detail_id", id);
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * 提交联想输出
	 *
	 * @param input 输入的关键词
	 */
	@Override
	public void onPostSuggQuery(String input) {
		// A null input or a null suggOp ends the call before any view changes.
		if (input == null || suggOp == null) {
			return;
		}
		// While isSuggShow is false, input is ignored and the current lists stay as they are.
		if (!isSuggShow) {
			// 联想显示开关
			return;
		}
		suggQuery = input;
		// Marks the task still in flight as stopped before a new one replaces it in toolSuggTask.
		if (toolSuggTask != null) {
			toolSuggTask.setStopped(true);
		}
		// The suggestion list is hidden until a reply with rows arrives. An empty query with
		// stored history shows the history container; any other query hides it.
		mSugg.setVisibility(View.GONE);
		// 历史记录
		if ("".equals(input) && historyItems.size() > 0) {
			mHistoryContainer.setVisibility(View.VISIBLE);
		} else {
			mHistoryContainer.setVisibility(View.GONE);
		}
		String query;
		try {
			// Encodes the input for the URL: for example "a b" becomes "a+b". An encoding failure
			// aborts the request.
			query = URLEncoder.encode(input, "utf-8");
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		// For the 典籍全文 type the request goes to zyb_search_content without res or format; all
		// other types use zyb_suggestion.
		if ("典籍全文".equals(type)) {
			toolSuggTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_search_content", "&type="
					+ suggOp + "&query=" + query));
			toolSuggTask.execute();
		} else {
			toolSuggTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_suggestion", "&type="
					+ suggOp + "&query=" + query + "&res=" + res + "&format=1"));
			toolSuggTask.execute();
		}
	}

	@Override
	public void onSuccess(Object result, String url, int requestCode) {
		// A null result changes nothing. Any parse error is caught below after the list may
		// already be cleared, and the adapter is then not notified.
		if (result != null) {
			try {
				JsonObject json = (JsonObject) result;
				String code = DefaultGsonUtil.getAsString(json, "code", null);
				if ("ok".equals(code)) {
					// 成功，先清空列表
					items.clear();
					if (res == LIST_TYPE) {
						doProcessList(json);
					} else if (res == SECTION_TYPE) {
						doProcessSection(json);
					}
				} else {
					// 接口返回码错误，清空列表
					items.clear();
				}
				// 通知列表更新
				adapter.notifyDataSetChanged();
				// 当前有联想输出，则输出显示列表，否则不显示
				if (items.size() > 0) {
					// 当有联想输出时，才显示联想列表
					mSugg.setVisibility(View.VISIBLE);
				} else {
					mSugg.setVisibility(View.GONE);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理单个列表联想输出
	 *
	 * @param json
	 *            联想内容
	 */
	protected void doProcessList(JsonObject json) {
		// Single-list parsing needs both mainType and type set; otherwise items stays empty and
		// the list is hidden.
		if (mainType == null || "".equals(mainType) || type == null
				|| "".equals(type)) {
			return;
		}
		int total = DefaultGsonUtil.getAsInt(json, "total", 0);
		JsonArray content = DefaultGsonUtil.getAsJsonArray(json, "content", null);
		// A positive total adds one TOPSECTION header titled with type ahead of the entries.
		if (total > 0) {
			UnionSuggestionItem listItem = new UnionSuggestionItem(
					UnionSuggestionItem.TOPSECTION, "", type, type,
					mainType, UnionSuggestionItem.NATIVE);
			items.add(listItem);
			for (JsonElement sectionListItem : content) {
				JsonObject sectionListItemJson = sectionListItem.getAsJsonObject();
				if ("典籍全文".equals(type)) {
					JsonObject source = DefaultGsonUtil.getAsJsonObject(sectionListItemJson, "_source", null);
					if (source != null) {
						String keyword = DefaultGsonUtil.getAsString(source, "book_name", "");
						String id = DefaultGsonUtil.getAsString(source, "book_id", "");
						String summary = DefaultGsonUtil.getAsString(source, "content", "");
						String section_num = DefaultGsonUtil.getAsString(source, "section_num", "");
						int section_start = DefaultGsonUtil.getAsInt(source, "section_start", -1);
						String section_title = DefaultGsonUtil.getAsString(source, "section_title", "");
						// A full-text hit is kept only with a book id, a content summary, a
						// section_num and a section_start other than -1. For example,
						// section_start 0 passes, while a missing section_start defaults to -1 and
						// is dropped.
						if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(summary) && !TextUtils.isEmpty(section_num) && section_start != -1) {
							UnionSuggestionItem itemContentSection = new UnionSuggestionItem(5, id, keyword, type, mainType, 1, "", summary, -1);
							itemContentSection.setSectionNum(section_num);
							itemContentSection.setSectionStart(section_start);
							itemContentSection.setSectionTitle(section_title);
							items.add(itemContentSection);
						}
					}
				} else {
					String id = DefaultGsonUtil.getAsString(sectionListItemJson, "id", "");
					String keyword = DefaultGsonUtil.getAsString(sectionListItemJson, "keyword", null);
					int showType = DefaultGsonUtil.getAsInt(sectionListItemJson, "show_type", -1);
					String dataUrl = DefaultGsonUtil.getAsString(sectionListItemJson, "url", null);
					// Rows without a keyword, or with a show_type other than 0 or 1, are skipped;
					// a missing show_type defaults to -1 and fails this check.
					if (id == null || keyword == null
							|| (showType != 1 && showType != 0)) {
						continue;
					}
					UnionSuggestionItem item = new UnionSuggestionItem(UnionSuggestionItem.NORMAL, id, keyword, type, mainType, showType, dataUrl);
					items.add(item);
				}
			}
		}
	}

	/**
	 * 处理多个列表联想输出
	 *
	 * @param json
	 *            联想内容
	 */
	protected void doProcessSection(JsonObject json) {
		JsonArray sections = DefaultGsonUtil.getAsJsonArray(json, "content", null);
		if (sections != null) {
			// position counts only the sections that pass the filter below.
			int position = 0;
			for (JsonElement section : sections) {
				JsonObject sectionJson = section.getAsJsonObject();
				// 是否还有更多
				int more = DefaultGsonUtil.getAsInt(sectionJson, "more", 0);
				String type = DefaultGsonUtil.getAsString(sectionJson, "type", null);
				// A section without main_type falls back to this screen's mainType.
				String mainType = DefaultGsonUtil.getAsString(sectionJson, "main_type", this.mainType);
				int total = DefaultGsonUtil.getAsInt(sectionJson, "total", 0);
				// Sections without a type, or with a total of 0 or less, add no header and do not
				// advance position.
				if (type == null || mainType == null || total <= 0) {
					continue;
				}
				// 第一个section使用不同的标题类型
				int sectionType = 0;
				// With sections of total 0 and then 3, the first is skipped, so the second becomes
				// the TOPSECTION header and later ones become SECTION.
				if (position == 0) {
					sectionType = UnionSuggestionItem.TOPSECTION;
				} else {
					sectionType = UnionSuggestionItem.SECTION;
				}
				// 构建每个二级类型标题
				UnionSuggestionItem sectionItem = new UnionSuggestionItem(
						sectionType, "", type, type, mainType, UnionSuggestionItem.NATIVE);
				items.add(sectionItem);
				JsonArray content = DefaultGsonUtil.getAsJsonArray(sectionJson, "content", null);
				if (content != null) {
					for (JsonElement sectionListItem : content) {
						JsonObject sectionListItemJson = sectionListItem.getAsJsonObject();
						if ("典籍全文".equals(type)) {
							JsonObject source = DefaultGsonUtil.getAsJsonObject(sectionListItemJson, "_source", null);
							if (source != null) {
								String keyword = DefaultGsonUtil.getAsString(source, "book_name", "");
								String id = DefaultGsonUtil.getAsString(source, "book_id", "");
								String summary = DefaultGsonUtil.getAsString(source, "content", "");
								String section_num = DefaultGsonUtil.getAsString(source, "section_num", "");
								int section_start = DefaultGsonUtil.getAsInt(source, "section_start", -1);
								String section_title = DefaultGsonUtil.getAsString(source, "section_title", "");
								if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(summary) && !TextUtils.isEmpty(section_num) && section_start != -1) {
									UnionSuggestionItem itemContentSection = new UnionSuggestionItem(5, id, keyword, type, mainType, 1, "", summary, -1);
									itemContentSection.setSectionNum(section_num);
									itemContentSection.setSectionStart(section_start);
									itemContentSection.setSectionTitle(section_title);
									items.add(itemContentSection);
								}
							}
						} else {
							String id = DefaultGsonUtil.getAsString(sectionListItemJson, "id", "");
							String keyword = DefaultGsonUtil.getAsString(sectionListItemJson, "keyword", null);
							int showType = DefaultGsonUtil.getAsInt(sectionListItemJson, "show_type", -1);
							String dataUrl = DefaultGsonUtil.getAsString(sectionListItemJson, "url", null);
							if (id == null || keyword == null
									|| (showType != 1 && showType != 0)) {
								continue;
							}
							UnionSuggestionItem item = new UnionSuggestionItem(UnionSuggestionItem.NORMAL, id, keyword, type, mainType, showType, dataUrl);
							items.add(item);
						}
					}
				}
				if (more == HAS_MORE) {
					// 还有更多，添加更多item
					int moreType = UnionSuggestionItem.MORE;
					// The "more" row becomes type 6 when the section's main type is 典籍全文; the
					// click handler opens it with the book_search_tag tag.
					if ("典籍全文".equals(mainType)) {
						moreType = 6;
					}
					UnionSuggestionItem moreItem = new UnionSuggestionItem(
							moreType, "", type, type, mainType, UnionSuggestionItem.NATIVE);
					items.add(moreItem);
				}
				// Incremented only after a section is emitted, so the header type depends on how
				// many sections were actually shown.
				position++;
			}
		}
	}

	@Override
	public void onFailure(Throwable error, String content, int requestCode) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After returning from SuggSearchActivity, the history is reloaded from storage so the
		// list shows any changes saved under this tag.
		if (requestCode == SUGG_REQUEST) {
			// 重新加载搜索历史记录
			loadHistoryDataAsync();
		}
	}
	
	@Override
	public void onQuit() {
		super.onQuit();
		// Leaving search mode hides the history panel.
		if (mHistoryContainer != null) {
			mHistoryContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		// The history panel comes back only when the box is empty and there is stored history.
		if (mSearchQuery != null && (mSearchQuery.getText() == null || "".equals(mSearchQuery.getText().toString()))) {
			// 显示搜索历史
			if (historyItems != null && historyItems.size() > 0 && mHistoryContainer != null) {
				mHistoryContainer.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in init; the pending suggestion task is then marked stopped.
		EventBus.getDefault().unregister(this);
		if (toolSuggTask != null) {
			toolSuggTask.setStopped(true);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Analytics resume and pause calls are paired with the activity lifecycle.
		MobClickAgentUtil.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobClickAgentUtil.onPause(this);
	}

}
