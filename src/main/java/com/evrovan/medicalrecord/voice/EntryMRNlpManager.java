/*
 * Turns one NLP JSON result about a spoken medical record into per-field updates. Each field is
 * compared with the record's current value, and the INlpMRAnalysis callback is called only where
 * something changed or must be cleared. nlpAnalysis runs the field checks in a fixed order, and
 * each check reads its key with a default, so a missing key counts as an empty value. Text fields
 * report both the new value and the compareDiff suffix that follows its common prefix with the old
 * value, while date parts report the new value twice. The record is only read here; every change
 * leaves through the callback.
 */
package com.evrovan.medicalrecord.voice;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.InputHerb;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;

public class EntryMRNlpManager {
    /**
     * Receives every result; when it is null, nlpAnalysis does nothing.
     */
    private INlpMRAnalysis analysis;
    public EntryMRNlpManager(INlpMRAnalysis listener){
        this.analysis = listener;
    }

    public void nlpAnalysis(JsonObject json,EntryMRItem currentMRItem){
        // Nothing is reported unless the callback, the current record and the JSON are all
        // present.
        if(analysis != null && currentMRItem != null && json != null){
            //计算关键字(姓名、性别、年龄、症状、脉、方剂、日期)：
            nlpAnalysisSex(json, currentMRItem);
            nlpAnalysisName(json, currentMRItem);
            nlpAnalysisAge(json, currentMRItem);
            nlpAnalysisDisease(json,currentMRItem);
            nlpAnalysisDate(json,currentMRItem);
            nlpAnalysisShowing(json, currentMRItem);
            nlpAnalysisJudge(json,currentMRItem);
            nlpAnalysisHerbs(json, currentMRItem);
        }
    }

    /**
     * 每个药材为 [药名, 数量, 单位]
     */
    private void nlpAnalysisHerbs(JsonObject json, EntryMRItem currentMRItem){
        try {
            // Each element must be an array. A non-array element, a non-numeric amount or any
            // other error aborts the whole list through the catch below, so no herb callback fires
            // for that result.
            JsonArray herbList = DefaultGsonUtil.getAsJsonArray(json, "herb", null);
            if(herbList != null && herbList.size() != 0){
                ArrayList<InputHerb> herbListA = new ArrayList<>();
                for(JsonElement herb: herbList){
                    JsonArray herbA = herb.getAsJsonArray();
                    // Entries with fewer than three parts, or with an empty name, are skipped.
                    if(herbA.size() >= 3){
                        String herbName = herbA.get(0).getAsString();
                        String numStr = herbA.get(1).getAsString();
                        String unit = herbA.get(2).getAsString();
                        if(!TextUtils.isEmpty(herbName)){
                            float num = 0;
                            float weight = 0;
                            if(!TextUtils.isEmpty(numStr)) {
                                // Weight is set only when the unit is grams or missing; other
                                // units keep a weight of 0 but keep the amount in num. An empty
                                // unit becomes grams only when an amount is given, so ["当归","",""]
                                // yields amount 0 and an empty unit.
                                num = Float.parseFloat(numStr);
                                if("克".equals(unit) || "g".equals(unit) || TextUtils.isEmpty(unit)){
                                    weight = num;
                                }
                                if(TextUtils.isEmpty(unit)){
                                    unit = "克";
                                }
                            }
                            InputHerb inputHerb = new InputHerb(herbName, weight);
                            inputHerb.setNum(num);
                            inputHerb.setUnit(unit);
                            herbListA.add(inputHerb);
                        }
                    }
                }
                // Builds the display string: each herb's name, then its amount and unit when the
                // amount is non-zero, joined with a full-width comma. index spots the last herb,
                // so no trailing comma is added.
                int index = 0;
                StringBuilder sb = new StringBuilder();
                for(InputHerb herb: herbListA){
                    sb.append(herb.getHerbName());
                    if(herb.getNum() != 0) {
                        sb.append(herb.getNum() + herb.getUnit());
                    }
                    if(index < herbListA.size() - 1){
                        sb.append("，");
                    }
                    index++;
                }
                String herbsString = sb.toString();
                // Reported only when the string differs from the stored prescription. The diff is
                // taken against the old string, or is the whole string when none is stored; a
                // non-empty list whose entries were all skipped gives an empty string here.
                if(!herbsString.equals(currentMRItem.getAnalysisPrescription())) {
                    analysis.onHerbsAnalysis(true, compareDiff(currentMRItem.getAnalysisPrescription(), herbsString), herbsString, herbListA);
                }
            }else{
                // An absent or empty herb list clears a stored prescription with empty strings and
                // a null list.
                if(!TextUtils.isEmpty(currentMRItem.getAnalysisPrescription())) {
                    analysis.onHerbsAnalysis(true, "", "", null);
                }
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty value clears a stored one, a first value is reported whole, a changed value is
     * reported with its diff, and an unchanged one sends nothing; nlpAnalysisShowing applies the
     * same rules to the show field.
     */
    private void nlpAnalysisJudge(JsonObject json, EntryMRItem currentMRItem){
        String judge = DefaultGsonUtil.getAsString(json, "judge", "");
        if("".equals(judge) && !TextUtils.isEmpty(currentMRItem.getJudge())){ // 删除结果
            analysis.onJudgeAnalysis(true, "", "");
        }else if(!"".equals(judge)){ //本次返回有内容，则总是替换上次的
            if(TextUtils.isEmpty(currentMRItem.getJudge())){
                analysis.onJudgeAnalysis(true, judge, judge);
            }else if(!judge.equals(currentMRItem.getJudge())){ // 前后两次内容不一致
                analysis.onJudgeAnalysis(true, compareDiff(currentMRItem.getJudge(), judge), judge);
            }
        }
    }

    private void nlpAnalysisShowing(JsonObject json, EntryMRItem currentMRItem){
        String showing = DefaultGsonUtil.getAsString(json, "showing", "");
        if("".equals(showing) && !TextUtils.isEmpty(currentMRItem.getAnalysisShow())){ // 删除结果
            analysis.onShowAnalysis(true,"","");
        }else if(!"".equals(showing)){ //本次返回有内容，则总是替换上次的
            if(TextUtils.isEmpty(currentMRItem.getAnalysisShow())){
                analysis.onShowAnalysis(true,showing, showing);
            }else if(!showing.equals(currentMRItem.getAnalysisShow())){ // 前后两次内容不一致
                analysis.onShowAnalysis(true,compareDiff(currentMRItem.getAnalysisShow(), showing), showing);
            }
        }
    }

    private void nlpAnalysisDate(JsonObject json, EntryMRItem currentMRItem){
        // Without a "date" object nothing is reported, so the stored year, month and day survive.
        // Inside it, each part follows the clear or replace rules, but a change passes the new
        // value where other fields pass a diff.
        JsonObject date = DefaultGsonUtil.getAsJsonObject(json, "date", null);
        if(date != null) {
            String year = DefaultGsonUtil.getAsString(date,"year", "");
            if("".equals(year) && !TextUtils.isEmpty(currentMRItem.getYear())){ // 删除结果
                analysis.onYearAnalysis(true,"","");
            }else if(!"".equals(year)){ //本次返回有内容，则总是替换上次的
                if(TextUtils.isEmpty(currentMRItem.getYear())){
                    analysis.onYearAnalysis(true,year, year);
                }else if(!year.equals(currentMRItem.getYear())){ // 前后两次内容不一致
                    analysis.onYearAnalysis(true,year, year);
                }
            }

            String month = DefaultGsonUtil.getAsString(date,"month", "");
            if("".equals(month) && !TextUtils.isEmpty(currentMRItem.getMonth())){ // 删除结果
                analysis.onMonthAnalysis(true,"","");
            }else if(!"".equals(month)){ //本次返回有内容，则总是替换上次的
                if(TextUtils.isEmpty(currentMRItem.getMonth())){
                    analysis.onMonthAnalysis(true,month, month);
                }else if(!month.equals(currentMRItem.getMonth())){ // 前后两次内容不一致
                    analysis.onMonthAnalysis(true,month, month);
                }
            }

            String day = DefaultGsonUtil.getAsString(date,"day", "");
            if("".equals(day) && !TextUtils.isEmpty(currentMRItem.getDay())){ // 删除结果
                analysis.onDayAnalysis(true,"","");
            }else if(!"".equals(day)){ //本次返回有内容，则总是替换上次的
                if(TextUtils.isEmpty(currentMRItem.getDay())){
                    analysis.onDayAnalysis(true,day,day);
                }else if(!day.equals(currentMRItem.getDay())){ // 前后两次内容不一致
                    analysis.onDayAnalysis(true,day,day);
                }
            }
        }
    }


    private void nlpAnalysisDisease(JsonObject json, EntryMRItem currentMRItem){
        String disease = DefaultGsonUtil.getAsString(json, "disease", "");
        // An empty value always sends a clear, even when nothing is stored, while "无" clears only
        // a stored value. Any other value replaces a different stored one and is reported with its
        // diff.
        if("".equals(disease) || "无".equals(disease)){ // 默认值或者无
            if("".equals(disease) || !TextUtils.isEmpty(currentMRItem.getDisease())){ //默认值，或为无且当前有值，则清除值
                analysis.onDiseaseAnalysis(true,"","");
            }
        }else{ //本次返回有内容
            if(!"".equals(disease) && !"无".equals(disease) && !disease.equals(currentMRItem.getDisease())) { //本次返回有内容，则总是替换上次的
                analysis.onDiseaseAnalysis(true,compareDiff(currentMRItem.getDisease(),disease),disease);
            }
        }
    }

    private void nlpAnalysisAge(JsonObject json, EntryMRItem currentMRItem){
        int age = -1;
        try {
            // A missing key yields "-1", and a non-numeric value leaves age at -1, so both report
            // -1 whenever the stored age is not already -1. For example, "45" against a stored 40
            // reports "45" and 45.
            age = Integer.parseInt(DefaultGsonUtil.getAsString(json, "age", "-1"));
        }catch (Throwable e){
            e.printStackTrace();
        }
        if(currentMRItem.getAge() != age){
            analysis.onAgeAnalysis(true, String.valueOf(age),age);
        }
    }

    /**
     * Follows the same rules as nlpAnalysisDisease, applied to the name field.
     */
    private void nlpAnalysisName(JsonObject json, EntryMRItem currentMRItem){
        String name = DefaultGsonUtil.getAsString(json, "name", "");
        if("".equals(name) || "无".equals(name)){ // 默认值或者无
            if("".equals(name) || !TextUtils.isEmpty(currentMRItem.getName())){ //默认值，或为无且当前有值，则清除值
                analysis.onNameAnalysis(true,"","");
            }
        }else{ //本次返回有内容
            if(!"".equals(name) && !"无".equals(name) && !name.equals(currentMRItem.getName())) { //本次返回有内容，则总是替换上次的
                analysis.onNameAnalysis(true,compareDiff(currentMRItem.getName(), name), name);
            }
        }
    }

    /**
     * Maps the label to its integer code and reports only when the stored code differs.
     */
    private void nlpAnalysisSex(JsonObject json, EntryMRItem currentMRItem){
        String genderLabel = DefaultGsonUtil.getAsString(json, "sex", "");
        if("".equals(genderLabel) || "未知".equals(genderLabel)){ // 默认值
            // The clear sends -1, and only when the stored sex is 0 or above. Labels other than the
            // four handled send nothing.
            if(currentMRItem.getSex() >= 0){
                analysis.onSexAnalysis(true,"", -1);
            }
        }else if("男".equals(genderLabel)){
            if(currentMRItem.getSex() != 1) { // 1男 0女
                analysis.onSexAnalysis(true,"男", 1);
            }
        }else if("女".equals(genderLabel)){
            if(currentMRItem.getSex() != 0) {
                analysis.onSexAnalysis(true,"女", 0);
            }
        }
    }

    /**
     * Returns the part of targ after its longest common prefix with src: "abc" to "abd" gives "d",
     * and "abc" to "abcde" gives "de". When targ has nothing left after the prefix, as with "abcd"
     * to "ab" or with equal strings, the whole of targ is returned, and a null src also returns
     * targ whole.
     */
    private String compareDiff(String src,String targ){
        if(src == null && targ == null){
            return  "";
        }else if(src != null){
            char[] source = src.toCharArray();
            char[] target = targ.toCharArray();
            int index = source.length;
            for(int i=0;i<source.length;i++){
                if(i>= target.length || source[i] != target[i]){
                    index = i;
                    break;
                }
            }
            if(index<target.length){
                return targ.substring(index);
            }else{
                return targ;
            }
        }else{
            return targ;
        }
    }
}
