/*
 * Holds one Chinese zodiac entry: a birth date, a picture id, Chinese and English name and age
 * texts, and speech text with voice codes, all set through plain setters and read back by getters.
 * A bean counts as usable once a birth date is set, and reset returns the main fields to empty
 * values.
 */
package tw.com.cynorix.android.hicard.bean;

import java.util.Date;

import tw.com.cynorix.android.hicard.util.HiCardUtils;

public class ChineseZodiacBean {
	private Date birthDay;
	private int pic;
	private String cName;
	private String eName;
	private String cAge;
	private String eAge;
	private String cAgeSpeak;
	private String cAgeVoiceCode;
	private String speak;
	private String voiceCode;
	private String annotate;

	public ChineseZodiacBean() {
		this.reset();
	}

	/**
	 * Clears the birth date, names, speech, voice code and annotation, and sets pic to -9999. The
	 * four age fields are left as they are, so on a fresh bean they stay null until set.
	 */
	public void reset() {
		this.birthDay = null;
		this.pic = -9999;
		this.cName = "";
		this.eName = "";
		this.speak = "";
		this.voiceCode = "";
		this.annotate = "";
	}	
	
	/**
	 * Formats the stored birth date through HiCardUtils.
	 */
	public String getBirthDayStringInLocal() {
		return HiCardUtils.toFormatDate(this.birthDay);
	}
	
	/**
	 * Only the birth date decides availability, so names, picture and speech may still be empty.
	 */
	public boolean isAvailable() {
		boolean ret = true;
		
		if (this.birthDay == null) {
			ret = false;
		}
		
		return ret;
	}
	
	public Date getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(Date birthDay) {
		this.birthDay = birthDay;
	}

	public int getPic() {
		return pic;
	}

	public void setPic(int pic) {
		this.pic = pic;
	}

	public String getCName() {
		return cName;
	}

	public void setCName(String name) {
		this.cName = name;
	}

	public String getEName() {
		return eName;
	}

	public void setEName(String name) {
		this.eName = name;
	}

	public String getSpeak() {
		return speak;
	}

	public void setSpeak(String speak) {
		this.speak = speak;
	}

	public String getVoiceCode() {
		return voiceCode;
	}

	public void setVoiceCode(String voiceCode) {
		this.voiceCode = voiceCode;
	}

	public String getAnnotate() {
		return annotate;
	}

	public void setAnnotate(String annotate) {
		this.annotate = annotate;
	}

	public String getCAge() {
		return cAge;
	}

	public void setCAge(String age) {
		this.cAge = age;
	}

	public String getEAge() {
		return eAge;
	}

	public void setEAge(String age) {
		this.eAge = age;
	}

	public String getCAgeSpeak() {
		return cAgeSpeak;
	}

	public void setCAgeSpeak(String cAgeSpeak) {
		this.cAgeSpeak = cAgeSpeak;
	}

	public String getCAgeVoiceCode() {
		return cAgeVoiceCode;
	}

	public void setCAgeVoiceCode(String cAgeVoiceCode) {
		this.cAgeVoiceCode = cAgeVoiceCode;
	}
	
}
