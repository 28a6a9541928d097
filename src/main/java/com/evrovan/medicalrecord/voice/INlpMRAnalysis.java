/*
 * Receives per-field changes from EntryMRNlpManager, which always passes true as isFromVoice. For
 * text fields the second argument is the changed suffix and the third is the full value, while
 * date parts carry the full value in both. Sex arrives as -1 when it is cleared, and age comes
 * with its string form.
 */
package com.evrovan.medicalrecord.voice;

import com.evrovan.medicalrecord.model.InputHerb;

import java.util.ArrayList;

public interface INlpMRAnalysis {
    public void onNameAnalysis(boolean isFromVoice,String result,String newName);
    public void onSexAnalysis(boolean isFromVoice,String result,int sex);//0 女 1 男
    public void onAgeAnalysis(boolean isFromVoice,String result,int age);
    public void onDiseaseAnalysis(boolean isFromVoice,String compareDiff,String result);
    public void onShowAnalysis(boolean isFromVoice,String compareShow,String result);
    public void onJudgeAnalysis(boolean isFromVoice,String compareJudge,String result);
    public void onHerbsAnalysis(boolean isFromVoice,String compareHerbString,String joinedHerbString,ArrayList<InputHerb> herbs);
    public void onDayAnalysis(boolean isFromVoice,String compareDiff,String result);
    public void onMonthAnalysis(boolean isFromVoice,String compareDiff,String result);
    public void onYearAnalysis(boolean isFromVoice,String compareDiff,String result);
}
