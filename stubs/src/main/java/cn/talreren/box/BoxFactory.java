package cn.talreren.box;

import java.io.File;

/**
 * Stand-in for the LO box: hands out the box this code runs in. Its root folder is named by the
 * system property lo.box.root (default lo-box).
 */
public class BoxFactory {

    private static final Box BOX = new Box();

    public static Box getBox() {
        return BOX;
    }

    public static class Box {

        private final BoxDirectory boxDirectory = new BoxDirectory();

        public BoxDirectory getBoxDirectory() {
            return boxDirectory;
        }
    }

    public static class BoxDirectory {

        public File getRootDirectory() {
            return new File(System.getProperty("lo.box.root", "lo-box"));
        }
    }
}
