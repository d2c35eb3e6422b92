package digital.vmstudio.code.feature.tasks;

public final class R {
  private R() {
  }
}
