/*
 * Holds one nation entry: a Chinese and an English name, two pinyin forms and a file name.
 * Construction calls reset, so every getter returns an empty string, not null, until a setter
 * stores something.
 */
package tw.com.cynorix.android.hicard.bean;

public class NationBean {
	private String cName;
	private String eName;
	private String pinyin;
	private String pinyin2;
	private String fileName;

	public NationBean() {
		this.reset();
	}

	public void reset() {
		this.cName = "";
		this.eName = "";
		this.pinyin = "";
		this.pinyin2 = "";
		this.fileName = "";
	}

	/**
	 * Holds once both the Chinese and the English name are set.
	 */
	public boolean isAvailable() {
		boolean ret = true;

		// The literal is compared first, so a null name does not throw; only an empty string
		// counts as unset, and a null name passes as available.
		if ("".equals(this.cName) || "".equals(this.eName)) {
			ret = false;
		}

		return ret;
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

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getPinyin2() {
		return pinyin2;
	}

	public void setPinyin2(String pinyin2) {
		this.pinyin2 = pinyin2;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
