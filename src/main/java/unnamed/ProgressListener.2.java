package unnamed;

public interface ProgressListener {
    void onProgress(float percent, boolean isError);
}
