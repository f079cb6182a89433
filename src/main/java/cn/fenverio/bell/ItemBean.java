package cn.fenverio.bell;

/**
 * One row of the recordings list: the file name as title, the time text shown under it, its image,
 * and whether the row is checked and its check box shown.
 */
public class ItemBean {
    private int id;
    private String title;
    private String time;
    private int imgRes;
    private boolean checked;
    private boolean show;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setImgRes(int imgRes) {
        this.imgRes = imgRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
