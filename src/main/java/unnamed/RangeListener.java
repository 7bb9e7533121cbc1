package unnamed;

public abstract interface RangeListener
{
  public abstract void onStart(long paramLong);
  
  public abstract void onEnd(long paramLong);
}
