/*
 * Holds one medical record entry and converts it between its JSON wire form and the parsed lists
 * that callers read. Fields tagged @Expose use the same keys that getEntryMRItem reads from a
 * server JsonObject, and the rest is local state such as sync, delete and edit markers. The full
 * constructor stores the raw show and prescription JSON strings and then calls parseShowing and
 * parsePrescription. Those two methods fill showingItems, imgUrls, herbs and prescriptionImgs, and
 * may raise type to IMGTYPE. createShowContent and createPrescritionContent go the other way,
 * building those JSON strings from text, herbs and image lists.
 */
package com.evrovan.medicalrecord.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.imageuploader.EntryItemPrescription;
import com.evrovan.medicalrecord.imageuploader.EntryItemShowing;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 病历单元
 *
 */
public class EntryMRItem {
    public final static int FIRST = 0;
    public final static int SECOND = 1;
    /**
     * IMGTYPE and NORMALTYPE are the values of the type field; parseShowing and parsePrescription
     * set IMGTYPE whenever they find any image.
     */
    public final static int IMGTYPE = 1;
    public final static int NORMALTYPE = 0;
    public final static int IMGLENGTH = 3;
    public final static int UNDELETE = 0;
    public final static int DELETED = 1;
    /**
     * SYNCED and UNSYNC are the values of sync: getEntryMRItem marks its items SYNCED, while the
     * fourteen-argument constructor uses UNSYNC.
     */
    public final static int SYNCED = 0;
    public final static int UNSYNC = 1;
    /**
     * Values for editType; every new item starts as ADDTYPE.
     */
    public final static int ADDTYPE = 0;
    public final static int EDITTYPE = 1;
    public final static int DELETETYPE = 2;

    /**
     * year, month and day are plain strings set only through their setters; nothing in this class
     * derives them from the timestamps.
     */
    private String year;
    private String month;
    private String day;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("uid")
    private String uid;
    @Expose
    @SerializedName("subsequent")
    private int subSequent;// 复诊标志(1:复诊 0:非复诊)
    @Expose
    @SerializedName("own_dir")
    private String bagId;// 病历包id(读写)
    private String bagName;
    @Expose
    @SerializedName("create_time")
    private long create_timestamp;// 时间戳
    @Expose
    @SerializedName("update_time")
    private long update_timestamp;// 时间戳
    @Expose
    @SerializedName("patient_name")
    private String name;// 患者姓名(读写)
    @Expose
    @SerializedName("patient_sex")
    private int sex = -1;// 患者性别(读写)
    @Expose
    @SerializedName("patient_age")
    private int age = -1;// 年龄(读写)
    @Expose
    @SerializedName("disease_name")
    private String disease;// 疾病名称(读写)
    @Expose
    @SerializedName("disease_judge")
    private String judge;// 辨证(读写)
    /**
     * show and prescription hold raw JSON strings whose parsed forms live in showingItems/imgUrls
     * and herbs/prescriptionImgs; setShow and setPrescription only store the string and do not
     * re-parse it.
     */
    @Expose
    @SerializedName("disease_showing")
    private String show;// 病案详情(读写)
    @Expose
    @SerializedName("prescription")
    private String prescription;// 处方详情(读写)
    @Expose
    @SerializedName("judge_time")
    private long judgeTime;

    @Expose
    @SerializedName("audio_duration")
    private long audioDuration;//时长

    @Expose
    @SerializedName("audio_url")
    private String audioUri = "";//语音URL

    @Expose
    @SerializedName("audio_text")
    private String audioText = "";//语音recognize结果

    private String orginalFilename;//语音原始文件名

    private int sync;
    private int delete;
    private int editType = ADDTYPE;

    /**
     * detailShow is the first split group of the showing text with its <key> tags kept, while
     * showSummary is that same group with every <...> tag removed.
     */
    private String detailShow;
    private String showSummary;// 病历详情摘要
    private int type = NORMALTYPE;// text:0 ,pic:1
    /**
     * Urls are added in the order their <key> tags appear in the showing text.
     */
    private ArrayList<String> imgUrls = new ArrayList<>();// 病历详情中的图片地址

    private ArrayList<InputHerb> herbs = new ArrayList<>();
    private ArrayList<String> prescriptionImgs = new ArrayList<>();
    private ArrayList<MRShowingItem> showingItems = new ArrayList<>();
    private String analysisShow;// 病历分析
    private String analysisPrescription;// 处方分析
    private boolean persist = false;//是否持久化

    /**
     * Maps a local file uri to its remote url; it stays null until addPendingDeleteLocalFileUri
     * first runs.
     */
    private HashMap<String, String> pendingDeleteLocalFileUris;
    private boolean batchSync=false;//用于批量同步

    public EntryMRItem() {
    }

    public EntryMRItem(String id, String uid) {
        this.id = id;
        this.uid = uid;
    }

    /**
     * The derived lists are filled from show first and prescription second. parseShowing assigns
     * type from the JSON unconditionally, so running it first keeps a prescription image's IMGTYPE
     * from being overwritten. The item always starts as UNDELETE.
     */
    public EntryMRItem(String id, String uid, int subsequent, String bagId,
                       long create_timestamp, long update_timestamp, String name, int sex,
                       int age, String disease, String judge, String show,
                       String prescription, long judgeTime, int sync) {
        this.id = id;
        this.uid = uid;
        this.subSequent = subsequent;
        this.bagId = bagId;
        this.create_timestamp = create_timestamp;
        this.update_timestamp = update_timestamp;
        this.name = name;
        this.sex = sex;
        this.age = age;
        this.disease = disease;
        this.judge = judge;
        this.show = show;
        this.prescription = prescription;
        this.judgeTime = judgeTime;
        this.sync = sync;
        this.delete = UNDELETE;
        parseShowing();
        parsePrescription();
    }

    /**
     * Same as the full constructor, with sync set to UNSYNC.
     */
    public EntryMRItem(String id, String uid, int subsequent, String bagId,
                       long create_timestamp, long update_timestamp, String name, int sex,
                       int age, String disease, String judge, String show,
                       String prescription, long judgeTime) {
        this(id, uid, subsequent, bagId, create_timestamp, update_timestamp, name, sex, age, disease, judge,
                show, prescription, judgeTime, UNSYNC);

    }


    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return this.uid;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAge() {
        return this.age;
    }

    public void setSubSequent(int subsequent) {
        this.subSequent = subsequent;
    }

    public int getSubSequent() {
        return this.subSequent;
    }

    public void setBagId(String bagId) {
        this.bagId = bagId;
    }

    /**
     * Falls back to EntryMRSItem.DEFAULT_BAG_ID when no bag was set, so this getter never returns
     * null.
     */
    public String getBagId() {
        return this.bagId == null ? EntryMRSItem.DEFAULT_BAG_ID : this.bagId;
    }

    public void setBagName(String bagName) {
        this.bagName = bagName;
    }

    public String getBagName() {
        return this.bagName == null ? "" : this.bagName;
    }

    public void setCreateTimestamp(long create_timestamp) {
        this.create_timestamp = create_timestamp;
    }

    public long getCreateTimestamp() {
        return this.create_timestamp;
    }

    public void setUpdateTimestamp(long update_timestamp) {
        this.update_timestamp = update_timestamp;
    }

    public long getUpdateTimestamp() {
        return this.update_timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Text getters like this one turn null into "" so callers need no null check.
     */
    public String getName() {
        return this.name == null ? "" : this.name;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getSex() {
        return this.sex;
    }

    public void setDisease(String disease) {
        this.disease = disease;
    }

    public String getDisease() {
        return this.disease == null ? "" : this.disease;
    }

    public void setJudge(String judge) {
        this.judge = judge;
    }

    public String getJudge() {
        return this.judge == null ? "" : this.judge;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getShow() {
        return this.show == null ? "" : this.show;
    }

    public void setPrescription(String prescription) {
        this.prescription = prescription;
    }

    public String getPrescription() {
        return this.prescription == null ? "" : this.prescription;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public int getSync() {
        return this.sync;
    }

    public void setDelete(int mDelete) {
        this.delete = mDelete;
    }

    public int getDelete() {
        return this.delete;
    }

    /**
     * Standalone demo of the lazy <(.*?)> match that parseShowing uses. For "<1><2><3>" the
     * non-greedy group yields 1, 2 and 3 in turn and prints 1h, 2h and 3h. A greedy .* would
     * instead capture 1><2><3 once.
     */
    public static void main(String[] args) {
        String str = "<1><2><3>";
        String regex = "<(.*?)>";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        // 查找字符串中是否有匹配正则表达式的字符/字符串
        while (matcher.find()) {
            // 过滤<>和<>外的字符，group()是得到分组中符合正则表达式的字符串
            // <(.*?)>，需要分组处理
            System.out.println(matcher.group(1) + "h");
        }
    }

    /**
     * Stays "" until parseShowing has read a content text.
     */
    public String getShowSummary() {
        return showSummary != null ? showSummary : "";
    }

    public void setEditType(int editType) {
        this.editType = editType;
    }

    public int getEditType() {
        return this.editType;
    }

    public void setJudgeTime(long judgeTime) {
        this.judgeTime = judgeTime;
    }

    public long getJudgeTime() {
        return this.judgeTime;
    }

    /**
     * Returns the internal list itself, so a caller's changes show up in this item; the same holds
     * for the other list getters below.
     */
    public ArrayList<String> getImgUrls() {
        return imgUrls;
    }

    public ArrayList<InputHerb> getHerbs() {
        return herbs;
    }

    public ArrayList<String> getPrescriptionImgs() {
        return prescriptionImgs;
    }

    public ArrayList<MRShowingItem> getShowingItems() {
        return showingItems;
    }

    // 此处单独处理详情与图片的显示问题
    public void parseShowing() {
        // Reads show as {type, content:{text, imgs}}. The text is split on AppConfig.DEFAULTSPLIT,
        // which String.split treats as a regular expression, and the groups become ordered text
        // and image entries. Results are appended to showingItems and imgUrls without clearing
        // them, so a second call adds another copy. Any throwable, such as show not being a JSON
        // object, is caught and printed, and whatever was filled so far is kept.
        try {
            JsonParser parser = new JsonParser();
            JsonElement ele = parser.parse(this.show);
            if (ele != null) {
                JsonObject object = ele.getAsJsonObject();
                // type comes straight from the JSON here; it is raised to IMGTYPE at the end only
                // if an image url was found.
                this.type = DefaultGsonUtil.getAsInt(object, "type", 0);// 没有内容则默认为0
                object = DefaultGsonUtil.getAsJsonObject(object, "content", null);
                if (object != null) {
                    String totalShow = DefaultGsonUtil.getAsString(object, "text", "");
                    String[] groups = totalShow.split(AppConfig.DEFAULTSPLIT);
                    this.detailShow = groups[0];
                    this.showSummary = detailShow.replaceAll("<.*?>", "");
                    object = DefaultGsonUtil.getAsJsonObject(object, "imgs", null);
                    // Without an imgs object, each group is stripped of its <...> tags and the
                    // remainders are joined into one text entry. For example, groups "Fever" and
                    // "<0>" give a single entry "Fever".
                    if (object == null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String group : groups) {
                            group = group.replaceAll("<.*?>", "");
                            if (group!=null && !"".equals(group)) {
                                stringBuilder.append(group);
                            }
                        }
                        String total = stringBuilder.toString();
                        if (total!=null && !"".equals(total)) {
                            this.showingItems.add(new MRShowingItem(0, total));
                        }
                    } else {// 含有图片
                        // Example: the text "Fever" + split + "<0><1>" with imgs
                        // {"0":"a.jpg","1":"b.jpg"} gives a text entry "Fever", then image entries
                        // a.jpg (key 0) and b.jpg (key 1), and imgUrls [a.jpg, b.jpg].
                        String pattern = "<(.*?)>";
                        for (String group : groups) {
                            // Only a group that both starts with < and ends with > is scanned for
                            // keys; any other non-empty group is kept as text exactly as it is,
                            // tags included.
                            if (group.startsWith("<") && group.endsWith(">")) {
                                Pattern pat2 = Pattern.compile(pattern);
                                Matcher matcher = pat2.matcher(group);
                                while (matcher.find()) {
                                    // 过滤<>和<>外的字符，group()是得到分组中符合正则表达式的字符串
                                    // <(.*?)>，需要分组处理
                                    String key = matcher.group(1);
                                    String url = DefaultGsonUtil.getAsString(object, key, null);
                                    // A key with no entry in imgs is skipped, adding neither an
                                    // image entry nor a url.
                                    if (url != null) {
                                        this.showingItems.add(new MRShowingItem(1, url, key));
                                        this.imgUrls.add(url);
                                    }
                                }
                            } else {
                                if (group!=null && !"".equals(group)) {
                                    this.showingItems.add(new MRShowingItem(0, group));
                                }
                            }
                        }
                    }
                    // Any found image makes the whole item IMGTYPE, even when the JSON type was 0.
                    if (this.imgUrls.size() > 0) {
                        this.type = EntryMRItem.IMGTYPE;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads prescription as {text:[herb...], imgs:[url...]}, treating a missing array as empty.
     * Each herb takes its title and weight, and an optional predication object supplies num and
     * unit; unit defaults to 克 when predication exists without a unit. Herbs and urls are
     * appended, not replaced. An exception stops the loops, but herbs already added are kept. Any
     * prescription image sets type to IMGTYPE.
     */
    public void parsePrescription() {
        try {
            JsonParser parser = new JsonParser();
            JsonElement ele = parser.parse(this.prescription);
            if (ele != null) {
                JsonObject object = ele.getAsJsonObject();
                if (object != null) {
                    JsonArray herbsArr = DefaultGsonUtil.getAsJsonArray(object, "text", new JsonArray());
                    JsonArray imgsArr = DefaultGsonUtil.getAsJsonArray(object, "imgs", new JsonArray());
                    for (JsonElement e : herbsArr) {
                        JsonObject jObject = e.getAsJsonObject();
                        InputHerb herb = new InputHerb(DefaultGsonUtil.getAsString(jObject, "title", ""),
                                DefaultGsonUtil.getAsFloat(jObject, "weight", 0));
                        JsonObject pre = DefaultGsonUtil.getAsJsonObject(jObject, "predication", null);
                        if (pre != null) {
                            herb.setNum(DefaultGsonUtil.getAsFloat(pre, "num", 0));
                            herb.setUnit(DefaultGsonUtil.getAsString(pre, "unit", "克"));
                        }
                        this.herbs.add(herb);
                    }
                    for (JsonElement e : imgsArr) {
                        // Each imgs element must be a JSON primitive; for an object or array,
                        // getAsString throws and the catch below stops the loop.
                        this.prescriptionImgs.add(e.getAsString());
                    }
                    if (this.prescriptionImgs.size() > 0) {
                        this.type = EntryMRItem.IMGTYPE;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将从底层获取的分析刷新到当前病历单元
     *
     * @param herbs
     */
    public void refreshHerbs(ArrayList<InputHerb> herbs) {
        // The list is cleared first, so passing null leaves the item with no herbs rather than
        // keeping the old ones.
        this.herbs.clear();
        if (herbs != null) {
            this.herbs.addAll(herbs);
        }
    }

    /**
     * Delegates to AppUtil.toJson; jsonToHerbs reads back a top-level array of herb objects, each
     * with a title, a weight and an optional predication.
     */
    public static String herbsToJson(ArrayList<InputHerb> herbs) {
        return AppUtil.toJson(herbs);
    }

    /**
     * EntryMRItem存储的格式转化为处方中的药物
     *
     * @param json
     * @return
     */
    public static ArrayList<InputHerb> jsonToHerbs(String json) {
        // Never returns null. On malformed input, or input that is not a JSON array, it returns
        // the herbs parsed before the failure, possibly none. Unlike parsePrescription, the herbs
        // here form the top-level array instead of sitting under a text field.
        ArrayList<InputHerb> datas = new ArrayList<>();
        try {
            JsonParser parser = new JsonParser();
            JsonElement ele = parser.parse(json);
            JsonArray herbsArr = ele.getAsJsonArray();
            for (JsonElement e : herbsArr) {
                JsonObject jObject = e.getAsJsonObject();
                InputHerb herb = new InputHerb(DefaultGsonUtil.getAsString(jObject, "title", ""),
                        DefaultGsonUtil.getAsFloat(jObject, "weight", 0));
                JsonObject pre = DefaultGsonUtil.getAsJsonObject(jObject, "predication", null);
                if (pre != null) {
                    herb.setNum(DefaultGsonUtil.getAsFloat(pre, "num", 0));
                    herb.setUnit(DefaultGsonUtil.getAsString(pre, "unit", "克"));
                }
                datas.add(herb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * getItem the Jsonobjects from the server and transfer it to EntryMRItem
     *
     * @param obj
     * @return
     */
    public static EntryMRItem getEntryMRItem(JsonObject obj) {
        // Returns null unless both id and uid are present. Missing fields take defaults: own_dir
        // gives DEFAULT_BAG_ID, patient_sex and patient_age give -1, and judge_time gives the
        // current time in milliseconds. judge, show and prescription are passed on as null. The
        // item is marked SYNCED. audio_text is not read, so audioText keeps its initial "".
        EntryMRItem item = null;
        String id = DefaultGsonUtil.getAsString(obj, "id", null);
        String uid = DefaultGsonUtil.getAsString(obj, "uid", null);
        int subsequent = DefaultGsonUtil.getAsInt(obj, "subsequent", 0);
        String bag_id = DefaultGsonUtil.getAsString(obj, "own_dir", EntryMRSItem.DEFAULT_BAG_ID);
        long create_timestamp = DefaultGsonUtil.getAsLong(obj, "create_time", 0);
        long update_timestamp = DefaultGsonUtil.getAsLong(obj, "update_time", 0);
        String name = DefaultGsonUtil.getAsString(obj, "patient_name", "");
        int sex = DefaultGsonUtil.getAsInt(obj, "patient_sex", -1);
        int age = DefaultGsonUtil.getAsInt(obj, "patient_age", -1);
        String disease = DefaultGsonUtil.getAsString(obj, "disease_name", "");
        String judge = DefaultGsonUtil.getAsString(obj, "disease_judge", null);
        String show = DefaultGsonUtil.getAsString(obj, "disease_showing", null);
        String prescription = DefaultGsonUtil.getAsString(obj, "prescription", null);
        long judge_time = DefaultGsonUtil.getAsLong(obj, "judge_time", System.currentTimeMillis());

        String audioUri = DefaultGsonUtil.getAsString(obj, "audio_url", "");
        long audioDuration = DefaultGsonUtil.getAsLong(obj, "audio_duration", 0);

        if (id != null && uid != null) {
            item = new EntryMRItem(id, uid, subsequent, bag_id, create_timestamp, update_timestamp, name, sex, age, disease, judge,
                    show, prescription, judge_time, SYNCED);
            // The audio fields are set after construction because no constructor takes them.
            item.setAudioUri(audioUri);
            item.setAudioDuration(audioDuration);
        }
        return item;
    }

    /**
     * The map is created on first use, and a repeated key replaces the earlier remote url.
     */
    public void addPendingDeleteLocalFileUri(String localUri, String remoteUrl) {
        if (pendingDeleteLocalFileUris == null) {
            pendingDeleteLocalFileUris = new HashMap<>();
        }
        pendingDeleteLocalFileUris.put(localUri, remoteUrl);
    }

    /**
     * Returns null if no uri was ever added, and otherwise the live map.
     */
    public HashMap<String, String> getPendingDeleteLocalFileUris() {
        return pendingDeleteLocalFileUris;
    }

    //show
    public static String createShowContent(String show, ArrayList<String> imgFiles){
        // Builds the show text and, when there are images, appends DEFAULTSPLIT and one <i> tag
        // per file, maps keys "0", "1"… to the files and sets type to IMGTYPE. Example: show
        // "Fever" with files [x, y] gives "Fever"+split+"<0><1>" and {"0":x, "1":y}, the same
        // two-group layout that parseShowing splits. With no files the text is left unchanged, the
        // map is empty and the type is NORMALTYPE.
        String showtext=show;
        HashMap<String, String> imgUris=new HashMap<String, String>();
        int type=NORMALTYPE;
        if(imgFiles!=null && imgFiles.size()>0){
            type=IMGTYPE;
            showtext+=AppConfig.DEFAULTSPLIT;
            int length=imgFiles.size();
            for(int i=0;i<length;i++){
                showtext+="<"+i+">";
                imgUris.put(""+i,imgFiles.get(i));
            }
        }
        EntryItemShowing itemShowing=new EntryItemShowing(showtext,imgUris,type);

        return AppUtil.toJson(itemShowing);
    }

    //prescription
    public static String createPrescritionContent(ArrayList<InputHerb> herbs,ArrayList<String> imgUris){
        // Null lists are replaced with empty ones, so EntryItemPrescription never receives null.
        ArrayList<InputHerb> herbsList=herbs;
        ArrayList<String> imgUrisList=imgUris;
        if(herbsList==null)
            herbsList=new ArrayList<InputHerb>();
        if(imgUrisList==null)
            imgUrisList=new ArrayList<String>();

        EntryItemPrescription itemPrescription=new EntryItemPrescription(herbsList,imgUrisList);
        return AppUtil.toJson(itemPrescription);

    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return this.year;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return this.month;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return this.day;
    }

    public void setAnalysisShow(String analysis) {
        this.analysisShow = analysis;
    }

    public String getAnalysisShow() {
        return this.analysisShow == null ? "" : this.analysisShow;
    }

    public void setAnalysisPrescription(String analysis) {
        this.analysisPrescription = analysis;
    }

    public String getAnalysisPrescription() {
        return this.analysisPrescription == null ? "" : this.analysisPrescription;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public boolean isPersist() {
        return this.persist;
    }

    public void setAudioDuration(long audioDuration) {
        this.audioDuration = audioDuration;
    }

    public long getAudioDuration() {
        return this.audioDuration;
    }

    public void setAudioUri(String audioUri) {
        this.audioUri = audioUri;
    }

    public String getAudioUri() {
        return this.audioUri == null ? "" : this.audioUri;
    }

    public void setOrginalFilename(String orginalFilename) {
        this.orginalFilename = orginalFilename;
    }

    /**
     * Unlike the other text getters, this one can return null.
     */
    public String getOrginalFilename() {
        return this.orginalFilename;
    }

    public void setAudioText(String audioText) {
        this.audioText = audioText;
    }

    public String getAudioText() {
        return this.audioText == null ? "" : this.audioText;
    }

    public void setBatchSync(boolean batchSync) {
        this.batchSync = batchSync;
    }

    /**
     * batchSync is a plain flag with no effect inside this class.
     */
    public boolean isBatchSync() {
        return this.batchSync;
    }
}
