package digital.vmstudio.code.feature.settings;

public final class R {
  private R() {
  }

  public static final class string {
    public static int settings_ai_model_custom = 2131427330;

    private string() {
    }
  }
}
