package expo.modules.possefiledigest;

public final class R {
  private R() {}
}
