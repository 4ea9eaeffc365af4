/*
 * Wraps an item of any type with an integer view type and a checked flag, so one list can mix row
 * kinds and track selection for each row.
 */
package co.mellevel.lib.fb.other;

public class ViewModel<T> {
    private boolean checked;
    private int viewType;
    private T bean;

    public ViewModel(int viewType, T data) {
        this.viewType = viewType;
        this.bean = data;
    }

    /**
     * Leaves bean null, so getBean returns null for rows built this way, and checked starts false.
     */
    public ViewModel(int viewType) {
        this.viewType = viewType;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public String toString() {
        return "ViewModel{" +
                "mViewType=" + viewType +
                ", isChecked=" + checked +
                ", mBean=" + bean +
                '}';
    }

    public T getBean() {
        return this.bean;
    }

}
