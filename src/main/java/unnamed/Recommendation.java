package unnamed;

/** UserManager only holds a reference to it. */
public class Recommendation {
}
