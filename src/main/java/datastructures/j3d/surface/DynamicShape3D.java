package datastructures.j3d.surface;

import javax.media.j3d.Shape3D;

/**
 * A Shape3D whose geometry and appearance are set after it is made.
 */
public class DynamicShape3D extends Shape3D {
}
