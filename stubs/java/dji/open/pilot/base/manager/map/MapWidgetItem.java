/*
 * Stand-in for the host app's plug-in SDK, written from the project's callers: the dialog a tapped map widget opens. A run can press its button through click().
 */
package dji.open.pilot.base.manager.map;

public class MapWidgetItem {
    public interface OnClickListener { void onClick(); }

    private MapWidgetItemType itemType;
    private String title;
    private String content;
    private String btnContent;
    private OnClickListener onClickListener;

    public MapWidgetItemType getItemType() { return itemType; }
    public void setItemType(MapWidgetItemType itemType) { this.itemType = itemType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getBtnContent() { return btnContent; }
    public void setBtnContent(String btnContent) { this.btnContent = btnContent; }
    public void setOnClickListener(OnClickListener listener) { this.onClickListener = listener; }

    public void click() { if (onClickListener != null) onClickListener.onClick(); }
}
