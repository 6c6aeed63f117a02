package proceduralmodeling.shapes;

import java.util.ArrayList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Primitive;

/**
 * The parts of a Java3D primitive as one closed triangle mesh.
 */
public class PrimitiveMesh {

	// Coordinates are rounded to this step, so that the seams' and caps' copies of a point, which
	// differ in their last bits, become one vertex.
	private static final float WELD = 1e-4f;

	private final Primitive primitive;

	PrimitiveMesh(Primitive primitive)
	{
		this.primitive = primitive;
	}

	/**
	 * An indexed, outward-wound triangle mesh of all the primitive's parts, with their normals and
	 * texture coordinates and with separate index arrays for each.
	 */
	public IndexedTriangleArray getIndexedTriangleArray()
	{
		ArrayList<Point3f> coords = new ArrayList<Point3f>();
		ArrayList<Vector3f> normals = new ArrayList<Vector3f>();
		ArrayList<TexCoord2f> texCoords = new ArrayList<TexCoord2f>();
		// Each child is one Shape3D part, such as a cylinder's body and its caps.
		for (int i = 0; i < primitive.numChildren(); i++) {
			GeometryInfo part = new GeometryInfo((GeometryArray) ((Shape3D) primitive.getChild(i)).getGeometry());
			// Parts come as strips or other layouts; afterwards every three indices make a
			// triangle.
			part.convertToIndexedTriangles();
			Point3f partCoords[] = part.getCoordinates();
			Vector3f partNormals[] = part.getNormals();
			// The cast below relies on set 0 holding 2-component coordinates.
			Object partTexCoords[] = part.getTextureCoordinates(0);
			int coordIdx[] = part.getCoordinateIndices();
			int normalIdx[] = part.getNormalIndices();
			int texIdx[] = part.getTextureCoordinateIndices(0);
			// Unrolls all parts into one flat triangle list, where the k-th coordinate, normal and
			// texture coordinate belong together.
			for (int k = 0; k < coordIdx.length; k++) {
				Point3f p = partCoords[coordIdx[k]];
				// Math.round(float) yields an int, so coordinates beyond about ±214748 clamp.
				// Example: 0.49999997 and 0.50000003 both give 5000 steps.
				coords.add(new Point3f(Math.round(p.x / WELD) * WELD, Math.round(p.y / WELD) * WELD, Math.round(p.z / WELD) * WELD));
				normals.add(partNormals[normalIdx[k]]);
				texCoords.add((TexCoord2f) partTexCoords[texIdx[k]]);
			}
		}
		GeometryInfo mesh = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		mesh.setCoordinates(coords.toArray(new Point3f[0]));
		mesh.setNormals(normals.toArray(new Vector3f[0]));
		mesh.setTextureCoordinateParams(1, 2);
		mesh.setTextureCoordinates(0, texCoords.toArray(new TexCoord2f[0]));
		// Merges equal values separately for coordinates, normals and texture coordinates, so a
		// welded seam point is shared while its normals stay apart.
		mesh.indexify();
		// Triangle data indexified this way comes back as an IndexedTriangleArray.
		return (IndexedTriangleArray) mesh.getIndexedGeometryArray();
	}
}
