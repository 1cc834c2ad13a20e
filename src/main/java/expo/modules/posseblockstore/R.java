package expo.modules.posseblockstore;

public final class R {
  private R() {}
}
