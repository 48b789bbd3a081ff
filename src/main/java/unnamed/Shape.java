package unnamed;

/**
 * Marks a drawing element (a polygon-fill grid point, a pictogram road viewport). The drawing code
 * reaches each element through its own class, so the type declares no members.
 */
public interface Shape {
}
