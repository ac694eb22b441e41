/*
 * Holds a person's name in Chinese and English, pinyin spellings for the first and last name, a
 * sex flag, and an optional photo with a flag telling whether one exists. reset empties every name
 * and pinyin field and sets the sex to male. isAvailable judges the bean by its English names
 * alone.
 */
package tw.com.cynorix.android.hicard.bean;

import android.graphics.Bitmap;

public class NameBean {
	/**
	 * sex holds one of these two values; reset picks SEX_MALE.
	 */
	public static final int SEX_FEMALE = 0;
	public static final int SEX_MALE = 1;
	
	/**
	 * Values meant for hasPhoto, which starts at 0 (equal to PHOTO_NO) because reset never sets
	 * it.
	 */
	public static final int PHOTO_NO = 0;
	public static final int PHOTO_YES = 1;

	private String cFirstName;
	private String cLastName;
	private String eFirstName;
	private String eLastName;
	private int sex;
	
	private String firstNamePinyin;
	private String firstNamePinyin2;
	private String lastNamePinyin;
	private String lastNamePinyin2;
	
	private Bitmap photo;
	private int hasPhoto;
	
	public NameBean() {
		this.reset();
	}
	
	/**
	 * Photo and hasPhoto are not touched, so a reset bean keeps any earlier photo.
	 */
	public void reset() {
		this.cFirstName = "";
		this.cLastName = "";
		this.eFirstName = "";
		this.eLastName = "";
		this.sex = SEX_MALE;
		this.firstNamePinyin = "";
		this.firstNamePinyin2 = "";
		this.lastNamePinyin = "";
		this.lastNamePinyin2 = "";
	}

	/**
	 * True only when both English names are non-empty; Chinese names and pinyin are ignored. A
	 * null English name is not equal to "", so it passes this check.
	 */
	public boolean isAvailable() {
		boolean ret = true;
		
		if ("".equals(this.eFirstName) || 
			"".equals(this.eLastName)) {
			ret = false;
		}
		
		return ret;
	}
	
	public String getCFirstName() {
		return cFirstName;
	}

	public void setCFirstName(String firstName) {
		cFirstName = firstName;
	}

	public String getCLastName() {
		return cLastName;
	}

	public void setCLastName(String lastName) {
		cLastName = lastName;
	}

	public String getEFirstName() {
		return eFirstName;
	}

	public void setEFirstName(String firstName) {
		eFirstName = firstName;
	}

	public String getELastName() {
		return eLastName;
	}

	public void setELastName(String lastName) {
		eLastName = lastName;
	}

	public int getSex() {
		return sex;
	}
	
	public void setSex(int sex) {
		this.sex = sex;
	}

	
	public String getFirstNamePinyin() {
		return firstNamePinyin;
	}

	public void setFirstNamePinyin(String firstNamePinyin) {
		this.firstNamePinyin = firstNamePinyin;
	}

	public String getFirstNamePinyin2() {
		return firstNamePinyin2;
	}

	public void setFirstNamePinyin2(String firstNamePinyin2) {
		this.firstNamePinyin2 = firstNamePinyin2;
	}

	public String getLastNamePinyin() {
		return lastNamePinyin;
	}

	public void setLastNamePinyin(String lastNamePinyin) {
		this.lastNamePinyin = lastNamePinyin;
	}

	public String getLastNamePinyin2() {
		return lastNamePinyin2;
	}

	public void setLastNamePinyin2(String lastNamePinyin2) {
		this.lastNamePinyin2 = lastNamePinyin2;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public int getHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(int hasPhoto) {
		this.hasPhoto = hasPhoto;
	}
	
}
