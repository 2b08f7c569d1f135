package info.callavo.neshanmap_flutter;

public final class R {
  private R() {}
}
