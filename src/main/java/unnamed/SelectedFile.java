/*
 * Parcelable wrapper around one filesystem path, so the picker can return it as an intent extra.
 * writeToParcel writes only the path, and CREATOR reads that one string back.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The file chosen in FilePickActivity, by its filesystem path.
 */
public class SelectedFile implements Parcelable {
    private final String path;

    public SelectedFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<SelectedFile> CREATOR = new Creator<SelectedFile>() {
        @Override
        public SelectedFile createFromParcel(Parcel source) {
            return new SelectedFile(source.readString());
        }

        @Override
        public SelectedFile[] newArray(int size) {
            return new SelectedFile[size];
        }
    };
}
