package si.alteto.kobein.Models;

import java.util.ArrayList;

/**
 * Product group shown as a coloured tile. color is a Color.parseColor string such as "#FF8800" and
 * may be null. products stays null until setProducts is called.
 */
public class Group {
    private String id;
    private String name;
    private String color;
    private String sort_order;
    private Boolean active_record;
    private ArrayList<Product> products;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSort_order() {
        return sort_order;
    }

    public void setSort_order(String sort_order) {
        this.sort_order = sort_order;
    }

    public Boolean getActive_record() {
        return active_record;
    }

    public void setActive_record(Boolean active_record) {
        this.active_record = active_record;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }
}
