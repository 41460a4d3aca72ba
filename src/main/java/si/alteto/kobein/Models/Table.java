package si.alteto.kobein.Models;

/**
 * A table of the selected location. free and time are filled only from the tables query, which
 * counts the open orders on each table. selected is false until set.
 */
public class Table {
    private String id;
    private String name;
    private boolean free;
    private boolean selected = false;
    private Long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
