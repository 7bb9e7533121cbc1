package unnamed;

public abstract interface ProgressListener
  extends RangeListener
{}
