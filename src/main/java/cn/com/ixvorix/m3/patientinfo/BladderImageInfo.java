/*
 * Holds one picture's bytes, a 2D char array and two ints under a picture number, and sorts by
 * that number.
 */
package cn.com.ixvorix.m3.patientinfo;

public class BladderImageInfo implements Comparable<BladderImageInfo> {
    public int picNum;
    public byte[] imageData;
    public char[][] fringeData;
    public int middle;
    public int radius;

    public BladderImageInfo(int picNum,byte[] imageData,char[][] fringeData,int middle,int radius) {
        this.picNum = picNum;
        this.imageData = imageData;
        this.fringeData = fringeData;
        this.middle=middle;
        this.radius=radius;
    }

    /**
     * Returns -1 when this picNum is smaller and 1 otherwise; for example 3 against 5 gives -1, so
     * sorting puts lower numbers first.
     */
    public int compareTo(BladderImageInfo o) {
        return picNum >= o.picNum ? 1 : -1;
    }
}
