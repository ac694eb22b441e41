/*
 * Gathers one profile: name, nation, zodiac and occupation beans, arrays of voice codes for each
 * of those plus age, and seven practice scores. reset swaps in fresh sub-beans and a zeroed score
 * array. The getters hand out the live objects, so callers edit the profile in place.
 */
package tw.com.cynorix.android.hicard.bean;

public class ProfileBean {
	private NameBean name;
	private NationBean nation;
	private ChineseZodiacBean zodiac;
	private OccupationBean occupation;

	/**
	 * reset does not set these arrays, so they stay null until a setter stores one.
	 */
	private String[] voiceCodeName;
	private String[] voiceCodeNation;
	private String[] voiceCodeZodiac;
	private String[] voiceCodeAge;
	private String[] voiceOccupation;
	
	private int[] practiceScore;

	public ProfileBean() {
		this.reset();
	}

	/**
	 * New sub-beans replace the old ones, so a reference taken earlier through getName or a
	 * similar getter keeps its old contents and is no longer part of the profile.
	 */
	public void reset() {
		this.name = new NameBean();
		this.nation = new NationBean();
		this.zodiac = new ChineseZodiacBean();
		this.occupation = new OccupationBean();

		// Seven slots with valid indexes 0 to 6, all starting at 0.
		this.practiceScore = new int[7];
	}

	public NameBean getName() {
		return name;
	}

	public void setName(NameBean name) {
		this.name = name;
	}

	public NationBean getNation() {
		return nation;
	}

	public void setNation(NationBean nation) {
		this.nation = nation;
	}

	public ChineseZodiacBean getZodiac() {
		return zodiac;
	}

	public void setZodiac(ChineseZodiacBean zodiac) {
		this.zodiac = zodiac;
	}

	public OccupationBean getOccupation() {
		return occupation;
	}

	public void setOccupation(OccupationBean occupation) {
		this.occupation = occupation;
	}

	public String[] getVoiceCodeName() {
		return voiceCodeName;
	}

	public void setVoiceCodeName(String[] voiceCode) {
		this.voiceCodeName = voiceCode;
	}

	public String[] getVoiceCodeNation() {
		return voiceCodeNation;
	}

	public void setVoiceCodeNation(String[] voiceCodeNation) {
		this.voiceCodeNation = voiceCodeNation;
	}

	public String[] getVoiceCodeZodiac() {
		return voiceCodeZodiac;
	}

	public void setVoiceCodeZodiac(String[] voiceCodeZodiac) {
		this.voiceCodeZodiac = voiceCodeZodiac;
	}

	public String[] getVoiceCodeAge() {
		return voiceCodeAge;
	}

	public void setVoiceCodeAge(String[] voiceCodeAge) {
		this.voiceCodeAge = voiceCodeAge;
	}

	public String[] getVoiceOccupation() {
		return voiceOccupation;
	}

	public void setVoiceOccupation(String[] voiceOccupation) {
		this.voiceOccupation = voiceOccupation;
	}

	/**
	 * An index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
	 */
	public int getPracticeScoreByIndex(int index) {
		return practiceScore[index];
	}

	public void setPracticeScoreByIndex(int index, int score) {
		this.practiceScore[index] = score;
	}
	
}
