/*
 * Parses a dot-separated time of one, two or three parts into hour, minute and second, with
 * missing parts set to 0. When every check passes, it builds a Chinese-style display string and
 * sets IsNum. Otherwise timechinastr stays empty, and the getters may hold partly parsed values.
 */
package cn.fenverio.bell;

public class CheckTime {
    private int shi=0;
    private int feng=0;
    private int miao=0;
    public String timechinastr="";
    public Boolean IsNum=false;
    public int GetShi(){
        return shi;
    }
    public int GetFeng(){
        return feng;
    }
    public int GetMiao(){
        return miao;
    }
    public CheckTime(String MyTime) {
        // split drops trailing empty strings, so "8." counts as one part, while ".5" keeps a
        // leading empty part and is rejected below.
        String[] tstr = MyTime.split("\\.");
        if (tstr.length > 3 || tstr.length<1) return;
        for (int i = 0; i < tstr.length; i++)
            if (tstr[i].length() == 0) return;
        try {
        switch (tstr.length) {
            case 1:
                shi=Integer.parseInt(tstr[0]);
                feng= 0;
                miao=0;
                break;
            case 2:
                shi=Integer.parseInt(tstr[0]);
                feng= Integer.parseInt(tstr[1]);
                miao= 0;
                break;
            case 3:
                shi=Integer.parseInt(tstr[0]);
                feng= Integer.parseInt(tstr[1]);
                miao=Integer.parseInt(tstr[2]);
                break;
            default:
                break;
        }
        } catch (NumberFormatException e) {
            return;
        }
        // For example, "24" or "8.60" stops here with IsNum false.
        if (shi > 23 || feng > 59 || miao > 59) return;
        timechinastr = shi + "点";
        // Minutes and seconds are zero-padded and the hour is not, so "8.5" gives 8点05分00秒.
        timechinastr = (feng < 10) ? (timechinastr + "0") : timechinastr;
        timechinastr = timechinastr + feng + "分";
        timechinastr = (miao < 10) ? (timechinastr + "0") : (timechinastr);
        timechinastr = timechinastr + miao + "秒";
        this.IsNum=true;
    }
}
