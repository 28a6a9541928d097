/*
 * Holds a user's profile, privacy switches and level progress as a Serializable bean. Every String
 * getter returns an empty string in place of null, so callers can use the values directly. The int
 * and boolean fields default to 0 and false. levelPoints and favNum are taken by no constructor
 * and are set only through their setters.
 */
package com.evrovan.medicalrecord.model;

import java.io.Serializable;

public class UserInfo implements Serializable{
    private String country;
    private String city;
    private String headurl;
    /**
     * sex is stored as a bare int, and this class defines no codes for its values.
     */
    private int sex;
    private String nickname;
    private String province;
    private String identity;
    private String major;
    private String hospital;
    private String birthday;
    private boolean secret;//病历可见
    private boolean wechat;
    private String phone;
    private String levelName;//等级名称
    private int levelPoints = 0;//等级所需积分
    private int points = 0;//当前积分
    
    private int favNum = 0;
    /**
     * Leaves every field at its default: Strings null, which read back as empty, numbers 0 and
     * flags false.
     */
    public UserInfo(){
    }

    /**
     *
     * @param points 当前积分
     * @param levelName 当前等级名称
     */
    public UserInfo(int sex, String nickname, String province, String headurl, String country, String city,
    		String identity, String major, String hospital, String birthday, boolean secret, boolean wechat, 
    		String phone, String levelName, int points) {
        // Sets fifteen fields. levelPoints and favNum keep 0, so callers that need them set them
        // afterward.
        this.sex = sex;
        this.nickname = nickname;
        this.province = province;
        this.headurl = headurl;
        this.country = country;
        this.city = city;
        this.identity = identity;
        this.major = major;
        this.hospital = hospital;
        this.birthday = birthday;
        this.secret = secret;
        this.wechat = wechat;
        this.phone = phone;
        this.levelName = levelName;
        this.points = points;
    }
    
    /**
     * Setters store values as given, including null. The null-to-empty conversion happens only on
     * read.
     */
    public void setIdentity(String identity) {
    	this.identity = identity;
    }
    
    public String getIdentity() {
    	return identity == null ? "" : identity; 
    }
    
    public void setMajor(String major) {
    	this.major = major;
    }
    
    public String getMajor() {
    	return major == null ? "" : major;
    }
    
    public void setHospital(String hospital) {
    	this.hospital = hospital;
    }
    
    public String getHospital() {
    	return hospital == null ? "" : hospital;
    }
    
    public void setBirthday(String birthday) {
    	this.birthday = birthday;
    }
    
    public String getBirthday() {
    	return birthday == null ? "" : birthday;
    }
    
    public void setSecret(boolean secret) {
    	this.secret = secret;
    }
    
    public boolean getSecret() {
    	return secret;
    }
    
    public void setWechat(boolean wechat) {
    	this.wechat = wechat;
    }
    
    public boolean getWechat() {
    	return wechat;
    }
    
    public void setPhone(String phone) {
    	this.phone = phone;
    }
    
    public String getPhone() {
    	return phone == null ? "" : phone;
    }
    
    public void setProvince(String province) {
    	this.province = province;
    }
    
    public String getProvince() {
    	return province == null ? "" : province;
    }
    
    public void setSex(int sex) {
        this.sex = sex;
    }
    
    public int getSex() {
        return sex;
    }
    
    public void setHeadurl(String headurl) {
        this.headurl = headurl;
    }
    
    public String getHeadurl() {
        return headurl == null ? "" : headurl;
    }
    
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    
    public String getNickname() {
        return nickname == null ? "" : nickname;
    }
    
    public void setCity(String city) {
        this.city = city;
    }
    
    public String getCity() {
        return city == null ? "" : city;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }
    
    public String getCountry() {
        return country == null ? "" : country;
    }
    
    /**
     * Nothing in this class compares levelPoints with points or updates levelName when points
     * change. Callers keep these three consistent.
     */
    public void setLevelPoints(int levelPoints) {
        this.levelPoints = levelPoints;
    }
    
    public int getLevelPoints() {
        return levelPoints;
    }
    
    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }
    
    public String getLevelName() {
        return levelName == null ? "" : levelName;
    }
    
    public void setPoints(int points) {
        this.points = points;
    }
    
    public int getPoints() {
        return points;
    }
    
    /**
     * favNum starts at 0 and changes only through this setter.
     */
    public void setFavNum(int favNum) {
        this.favNum = favNum;
    }
    
    public int getFavNum() {
        return favNum;
    }
}
