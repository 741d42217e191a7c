package a.base;

/**
 * A read-only data map whose lookups give nothing until a subclass overrides them; writes are
 * not supported.
 */
public class DataProviderAdapter {
  public Object get(Object key) {
    return null;
  }

  public int getInt(Object key) {
    return 0;
  }

  public double getDouble(Object key) {
    return 0.0;
  }

  public boolean getBool(Object key) {
    return false;
  }

  public void set(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  public void put(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  public void setInt(Object key, int value) {
    throw new UnsupportedOperationException();
  }

  public void setDouble(Object key, double value) {
    throw new UnsupportedOperationException();
  }

  public void setBool(Object key, boolean value) {
    throw new UnsupportedOperationException();
  }
}
