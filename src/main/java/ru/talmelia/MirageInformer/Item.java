package ru.talmelia.MirageInformer;

/**
 * One row of FileChooser: a file or folder with the texts that FileArrayAdapter shows, the name
 * of its icon drawable and its absolute path. Items sort by name, ignoring case.
 */
public class Item implements Comparable<Item> {
    private String name;
    private String data;
    private String date;
    private String path;
    private String image;

    public Item(String name, String data, String date, String path, String image) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(Item o) {
        return name.compareToIgnoreCase(o.getName());
    }
}
