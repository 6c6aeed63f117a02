/*
 * Each accessor first runs the name through floatsPerVertex, so a name other than the three listed
 * throws IllegalArgumentException before the geometry is read or written. Past that check, any
 * name that is not coordinates or normals is handled as texture coordinates. All reads and writes
 * start at vertex or index 0. defaultAppearance is a separate helper that gives a dull grey
 * material.
 */
package utils;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Material;
import javax.vecmath.Color3f;

/**
 * Reads and writes the vertex data of Java3D geometry by name: "coordinates", "normals" (3 floats
 * a vertex) and "texturecoordinates" (2 floats a vertex, texture coordinate set 0).
 */
public class Java3DGeometryUtils {

	// Floats a vertex for the named data.
	private static int floatsPerVertex(String data)
	{
		switch (data) {
			case "coordinates":
			case "normals":
				return 3;
			case "texturecoordinates":
				return 2;
			default:
				throw new IllegalArgumentException("Unknown geometry data: " + data);
		}
	}

	public static float[] getFloatData(String data, GeometryArray geom)
	{
		// Sized from the vertex count: 10 vertices give 30 floats of coordinates or normals, or 20
		// of texture coordinates.
		float values[] = new float[floatsPerVertex(data) * geom.getVertexCount()];
		if (data.equals("coordinates"))
			geom.getCoordinates(0, values);
		else if (data.equals("normals"))
			geom.getNormals(0, values);
		else
			geom.getTextureCoordinates(0, 0, values);
		return values;
	}

	public static void setFloatData(String data, float values[], GeometryArray geom)
	{
		// Called for its check on the name; the array is written at the length it is given.
		floatsPerVertex(data);
		if (data.equals("coordinates"))
			geom.setCoordinates(0, values);
		else if (data.equals("normals"))
			geom.setNormals(0, values);
		else
			geom.setTextureCoordinates(0, 0, values);
	}

	public static int[] getIndices(String data, IndexedGeometryArray geom)
	{
		floatsPerVertex(data);
		// One int for each index of the geometry, whichever of its index arrays is read.
		int indices[] = new int[geom.getIndexCount()];
		if (data.equals("coordinates"))
			geom.getCoordinateIndices(0, indices);
		else if (data.equals("normals"))
			geom.getNormalIndices(0, indices);
		else
			geom.getTextureCoordinateIndices(0, 0, indices);
		return indices;
	}

	public static void setIndices(String data, int indices[], IndexedGeometryArray geom)
	{
		floatsPerVertex(data);
		if (data.equals("coordinates"))
			geom.setCoordinateIndices(0, indices);
		else if (data.equals("normals"))
			geom.setNormalIndices(0, indices);
		else
			geom.setTextureCoordinateIndices(0, 0, indices);
	}

	// A lit, light grey appearance.
	public static Appearance defaultAppearance()
	{
		Appearance app = new Appearance();
		Color3f grey = new Color3f(0.7f, 0.7f, 0.7f);
		// Ambient 0.2, no emission, diffuse 0.7 and a faint 0.3 highlight with shininess 32.
		app.setMaterial(new Material(new Color3f(0.2f, 0.2f, 0.2f), new Color3f(), grey, new Color3f(0.3f, 0.3f, 0.3f), 32f));
		return app;
	}
}
