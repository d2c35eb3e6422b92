package digital.vmstudio.code.feature.browser;

public final class R {
  private R() {}
}
