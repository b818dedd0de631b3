package unnamed;

import java.util.List;

final class ParsedRecord {
  public String name;
  public String label;
  public boolean enabled;
  public List children;
}
