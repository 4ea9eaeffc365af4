package co.mellevel.lib.fb.other;

/**
 * One feedback topic. state is 9 while checked and 1 once unchecked (0 never touched); detail is
 * the text typed into the question's expand area.
 */
public class FeedbackQuestion {
    private String category;
    private String detailHint;
    private String detail;
    private int state;

    public FeedbackQuestion(String category, String detailHint) {
        this.category = category;
        this.detailHint = detailHint;
    }

    public String getCategory() {
        return category;
    }

    public String getDetailHint() {
        return detailHint;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
