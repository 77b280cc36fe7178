package com.valtelor.yiga.objects;

/**
 * A drawer entry: an event category with the number of items listed in it.
 */
public class Category {
    int id;
    String name;
    int count;

    /**
     * Values are fixed here; there are no setters.
     */
    public Category(int id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
