package app.nodes;

/**
 * A named set of port handlers; handlers not supplied are null.
 */
final class PortConfig {
  final String name;
  u4 u4Handler;
  uT uTHandler;
  dg dgHandler;
  _M mHandler;
  j7 j7Handler;
  h hHandler;
  aR aRHandler;

  PortConfig(String name) {
    this.name = name;
  }
}
