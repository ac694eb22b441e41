/*
 * Holds one occupation entry with the same names and pinyin as the nation bean, plus a list
 * position. Construction runs reset, so the names start empty and the index starts at -1.
 */
package tw.com.cynorix.android.hicard.bean;

public class OccupationBean {
	private int index;
	private String cName;
	private String eName;
	private String pinyin;
	private String pinyin2;

	public OccupationBean() {
		this.reset();
	}

	/**
	 * Index -1 means no list position is stored.
	 */
	public void reset() {
		this.index = -1;
		this.cName = "";
		this.eName = "";
		this.pinyin = "";
		this.pinyin2 = "";
	}

	/**
	 * Holds once both the Chinese and the English name are set.
	 */
	public boolean isAvailable() {
		boolean ret = true;

		// The literal is compared first, so a null name does not throw; only an empty string makes
		// the entry unavailable, and a null name passes.
		if ("".equals(this.cName) || "".equals(this.eName)) {
			ret = false;
		}

		return ret;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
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

}
