package digital.vmstudio.code.feature.files;

public final class R {
  private R() {
  }
}
