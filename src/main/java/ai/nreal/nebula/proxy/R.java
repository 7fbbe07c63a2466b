package ai.nreal.nebula.proxy;

/**
 * Placeholder R class providing fixed resource ids.
 */
public final class R {
  private R () {}
  public static final class  string {
    public static final int app_name = 2131886116;

    private string () {

    }
  }

  public static final class xml {
    public final static int accessibility = 2132082688;

    private xml () {

    }
  }
}
