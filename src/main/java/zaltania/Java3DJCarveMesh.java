/*
 * Moves triangle or quad meshes between Java 3D indexed geometry and the arrays of the
 * ZaltaNiaMeshData base that the CSG library reads and writes, and turns the library's result back
 * into a renderable IndexedTriangleArray. addShape copies coordinates and indices out of a Java 3D
 * geometry, and transform moves those coordinates in place. After LibZaltaNiaCSG.intersect fills a
 * result mesh, getIndexedGeometryArray(meshA, meshB, op) rebuilds normals and texture coordinates
 * from the two input geometries and triangulates each face. The igeom field caches the geometry
 * that constructSceneModel, getShapes and showResult draw; once set it is reused unchanged until
 * setGeometry, addShape or a direct assignment replaces it. Shared edge data reported by the
 * library can also be drawn as lines and small spheres.
 */
package zaltania;

import app.RenderFrame;

import com.sun.j3d.utils.geometry.Sphere;

import datastructures.j3d.bsptree.BSPTreeSandbox;
import datastructures.j3d.surface.DynamicShape3D;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.utils.ShortArray;

import loaders.obj.ObjectFile;

import org.bridj.Pointer;

import proceduralmodeling.j3d.j3dbool.Vertex;
import proceduralmodeling.shapes.CylinderGroup;
import proceduralmodeling.shapes.SphereGroup;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

// A class for communicating meshes to and from the ZaltaNia CSG library.
public class Java3DJCarveMesh extends ZaltaNiaMeshData {
	/**
	 * Applied to the scene model when non-null and reused for the edge model; addShape and
	 * setAppearance set it, and main copies it from an input mesh to the result.
	 */
	Appearance appearance = null;
	/**
	 * Cached Java 3D geometry: once non-null it is what constructSceneModel draws and what the
	 * no-argument getIndexedGeometryArray returns, so a stale value hides any later change to the
	 * native arrays.
	 */
	IndexedGeometryArray igeom = null;
	
	/**
	 * Computes the axis-aligned bounding box of the coordinate array, writing its extent into
	 * scope and its midpoint into center; for points (0,0,0) and (2,4,6) scope becomes (2,4,6) and
	 * center (1,2,3).
	 */
	public void getScopeAndCenter(Vector3d scope, Vector3d center)
	{
		// With no coordinates there is no box: scope and center are left as they are.
		if(numCoords() == 0)
			return;
		
		//now loop over verts to find lower and upper bounds
		Vector3d upper, lower;
		// Bounds start at opposite ends of the float range so the first point replaces all six
		// values.
		upper = new Vector3d(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		lower = new Vector3d(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		
		// Coordinates are packed x,y,z per vertex, so numCoords vertices take 3*numCoords floats.
		float ptData[] = coordData().getFloats(numCoords()*3);
		for(int i=0; i<numCoords(); i++)
		{
			Point3f p = new Point3f(ptData[i*3], ptData[i*3 + 1], ptData[i*3 + 2]);
			if(p.x > upper.x)
				upper.x = p.x;
			if(p.y > upper.y)
				upper.y = p.y;
			if(p.z > upper.z)
				upper.z = p.z;
			
			if(p.x < lower.x)
				lower.x = p.x;
			if(p.y < lower.y)
				lower.y = p.y;
			if(p.z < lower.z)
				lower.z = p.z;
		}
		
		scope.sub(upper, lower);
		center.add(upper, lower);
		center.scale(0.5);
	}
	
	/**
	 * Replaces only the cached Java 3D geometry; the coordinate and index arrays given to the CSG
	 * library stay as they were, so what is drawn and what the library sees can differ after this
	 * call.
	 */
	public void setGeometry(IndexedGeometryArray igeom)
	{
		this.igeom = igeom;
	}
	
	/**
	 * Loads a Java 3D indexed mesh into the fields the CSG library reads: coordinates as packed
	 * floats, coordinate indices as ints, and a fixed face size. The geometry and appearance are
	 * kept too, so the input itself is what this object draws until something replaces it.
	 */
	public void addShape(IndexedGeometryArray igeom, Appearance appearance)
	{
		this.appearance = appearance;
		this.igeom = igeom;

		int coordIdxs[] = Java3DGeometryUtils.getIndices("coordinates", igeom);
		float coordData[] = Java3DGeometryUtils.getFloatData("coordinates", igeom);
		// The arrays are wrapped as buffers and handed over as BridJ pointers, the form the base
		// class fields take.
		FloatBuffer pV = FloatBuffer.wrap(coordData);
		IntBuffer fI = IntBuffer.wrap(coordIdxs);
		
		coordData(Pointer.pointerToFloats(pV));
		coordIndices(Pointer.pointerToInts(fI));
		
		// Only a quad array gives four corners per face; any other indexed type is counted as a
		// list of triangles.
		boolean isQuad = igeom instanceof IndexedQuadArray;
		if(isQuad)
			vPerFace(4);
		else
			vPerFace(3);
			
		// Counts follow from the packing: 24 floats give 8 vertices, and 36 indices give 12
		// triangle faces, or 9 faces if the array holds quads.
		numCoords(coordData.length/3);
		numFaces(coordIdxs.length/vPerFace());
	}
	
	
	/**
	 * Returns a one-element list holding a fresh Shape3D around the cached geometry, which is
	 * built first if none is cached.
	 */
	public ArrayList<Shape3D> getShapes()
	{
		ArrayList<Shape3D> shapeList = new ArrayList<Shape3D>();
		Shape3D s = constructSceneModel();
		shapeList.add(s);
		return shapeList;
	}

	// construct a scene graph model of shared edge points.
	public BranchGroup constructEdgePointModel(Color3f color, float ptSize) 
	{
		// Each shared edge takes six floats, the x,y,z of its two endpoints, and every endpoint
		// becomes a sphere of radius ptSize moved there by its own TransformGroup. An endpoint
		// shared by several edges gets one sphere per edge. Returns null when the library reported
		// no shared edges.
		int numSharedEdges = numSharedEdges();
		if(numSharedEdges == 0)
			return null;
			
		float sharedEdgeData[] = sharedEdgeData().getFloats(numSharedEdges*6);
		
		ArrayList<Point3f> ptList = new ArrayList<Point3f>();
		
		for(int edgeIdx=0; edgeIdx<numSharedEdges; edgeIdx++)
		{
			Point3f v1 = new Point3f(sharedEdgeData[edgeIdx*6 + 0], sharedEdgeData[edgeIdx*6 + 1], sharedEdgeData[edgeIdx*6 + 2]);
			Point3f v2 = new Point3f(sharedEdgeData[edgeIdx*6 + 3], sharedEdgeData[edgeIdx*6 + 4], sharedEdgeData[edgeIdx*6 + 5]);
			ptList.add(v1);
			ptList.add(v2);
		}

		BranchGroup pointsBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(pointsBG);
		System.out.println("Showing list of " + ptList.size() + " points.");
		for(Point3f ctrPt : ptList) {
			TransformGroup tg = new TransformGroup();
			
			Transform3D transformVal = new Transform3D();
			Vector3f translationVal = new Vector3f(ctrPt);
			transformVal.set(translationVal);
			
			tg.setTransform(transformVal);
			
			Sphere pointShape = new Sphere(ptSize);
			// The sandbox appearance for the given color is tried first; the default appearance
			// stands in when it returns null.
			Appearance app = BSPTreeSandbox.getAppearance(color, 0.5f);
			if(app == null)
				app = Java3DGeometryUtils.defaultAppearance();
			
			Java3DUtils.setStandardPermissions(app);
			pointShape.setAppearance(app);
			tg.addChild(pointShape);
			
			pointsBG.addChild(tg);
		}
		
		return pointsBG;
	}
	
	// Construct a scene graph model of shared edges, drawn in the given color.
	public Shape3D constructSharedEdgeModel(Color3f color) 
	{
		// Builds a line set from the shared edges: endpoints are stored in order, so points 2k and
		// 2k+1 form edge k, which is how an IndexedLineArray pairs its indices. Returns null when
		// there are no shared edges.
		Shape3D shape3D = new DynamicShape3D();
		
		int numSharedEdges = numSharedEdges();
		if(numSharedEdges == 0)
			return null;
			
		float sharedEdgeData[] = sharedEdgeData().getFloats(numSharedEdges*6);
		
		ArrayList<Point3f> ptList = new ArrayList<Point3f>();
		
		for(int edgeIdx=0; edgeIdx<numSharedEdges; edgeIdx++)
		{
			Point3f v1 = new Point3f(sharedEdgeData[edgeIdx*6 + 0], sharedEdgeData[edgeIdx*6 + 1], sharedEdgeData[edgeIdx*6 + 2]);
			Point3f v2 = new Point3f(sharedEdgeData[edgeIdx*6 + 3], sharedEdgeData[edgeIdx*6 + 4], sharedEdgeData[edgeIdx*6 + 5]);
			ptList.add(v1);
			ptList.add(v2);
		}

		if(ptList.isEmpty())
			return null;

		// Vertex count and index count both equal the number of endpoints, with one color per
		// vertex; the same identity index list serves coordinates and colors, so two edges give
		// indices 0,1,2,3.
		IndexedLineArray ilines = new IndexedLineArray(ptList.size(), GeometryArray.COORDINATES | GeometryArray.COLOR_3, ptList.size());
		int indices[] = new int[ptList.size()];
		
		Point3f pts[] = ptList.toArray(new Point3f[0]);
		
		Color3f colors[] = new Color3f[ptList.size()];
		
		for(int idx=0; idx<ptList.size(); idx++)
		{
			indices[idx] = idx;
			colors[idx] = new Color3f(color);
		}

		ilines.setCoordinates(0, pts);
		ilines.setCoordinateIndices(0, indices);
		
		ilines.setColors(0, colors);
		ilines.setColorIndices(0, indices);

		shape3D.setGeometry(ilines);
		Java3DUtils.setStandardPermissions(shape3D);

		// Falls back to the default appearance when this mesh has none of its own.
		Appearance app = (appearance == null) ? Java3DGeometryUtils.defaultAppearance() : appearance;
		Java3DUtils.setStandardPermissions(app);
		shape3D.setAppearance(app);

		return shape3D;
	}

	/**
	 * Wraps the cached geometry in a new DynamicShape3D, first building it from the library arrays
	 * with no source meshes when nothing is cached; each call returns a new shape around the same
	 * geometry object.
	 */
	public Shape3D constructSceneModel() 
	{
		IndexedGeometryArray itris = (igeom == null) ? getIndexedGeometryArray() : igeom;
		
		// instantiate geometric object
		Shape3D shape3D = new DynamicShape3D();
		Java3DUtils.setStandardPermissions(shape3D);
		
		// bind geometry to shape3D
		shape3D.setGeometry(itris);
		
		// set geometry's appearance if one exists
		if (appearance != null) {
			shape3D.setAppearance(appearance);
		}
		
		// return shape3D
		return shape3D;
	}

	// convert carve polyhedron to an IndexedTriangleArray, caching the result
	public IndexedGeometryArray getIndexedGeometryArray ()
	{
		// With no source meshes every face takes the builder's fallback branch, so all normal and
		// texture indices point at slot 0 of zero-filled arrays. If there are no coordinates the
		// builder returns null, nothing is cached, and the next call builds again.
		if(igeom == null)
			igeom = getIndexedGeometryArray(null, null, null);
		
		return igeom;
	}

	class VertData 
	{
		int carveIdx;
		float coord[] = new float[3];
		Map<Integer, Vector3f> faceToNorm = new HashMap<Integer, Vector3f>();
		Map<Integer, Vector3f> faceToTex = new HashMap<Integer, Vector3f>();
		
		VertData(int carveIdx, float px, float py, float pz)
		{
			coord[0] = px; coord[1] = py; coord[2] = pz;
		}
	}
	
	/**
	 * Turns the CSG result held in the library arrays into an IndexedTriangleArray. The first pass
	 * walks the result faces and, for each corner, recovers a normal and texture coordinate from
	 * the input geometry the face came from, meshA for the left operand and meshB for the right.
	 * The second pass splits each face into triangles and carries the per-corner attribute indices
	 * along. Inputs are read as triangle lists, since each original face is addressed as three
	 * consecutive index entries. Returns null when the result has no coordinates.
	 */
	public IndexedGeometryArray getIndexedGeometryArray (IndexedGeometryArray meshA,
														IndexedGeometryArray meshB,
														LibZaltaNiaCSG.OP operation)
	{
		boolean testConnectivity = false;

		//get triangles from carve polyhedron
		int numCoords = numCoords();
		if (numCoords == 0) 
			return null;
		float coordData[] = coordData().getFloats(numCoords*3);

		int numFaces = numFaces();
		int faceSizes[] = faceSizes().getInts(numFaces);

		int vPerFace = vPerFace();
		int numIndices;
		// A vPerFace of -1 marks faces of varying size, so the index count is the sum of
		// faceSizes; sizes 3, 4 and 5 give 12 indices. Otherwise every face has vPerFace corners.
		if(vPerFace == -1)
		{
			numIndices = 0;
			for(int i=0; i<numFaces; i++)
				numIndices += faceSizes[i];
		} else 
			numIndices = vPerFace * numFaces;

		int coordIndices[] = coordIndices().getInts(numIndices);
		
		// Both mappings hold pairs: for each result vertex, which input mesh it came from and its
		// index there; for each result face, which input mesh and which original face.
		int origVertMapping[] = origVertMapping().getInts(numCoords * 2);

		int origFaceMapping[] = origFaceMapping().getInts(numFaces * 2);
		
		// Get the appearance data from the meshes.
		float coordsA[] = null, coordsB[] = null;
		float normsA[] = null, normsB[] = null;
		float texCoordsA[] = null, texCoordsB[] = null;
		
		int coordIndicesA[] = null, coordIndicesB[] = null;
		int normIndicesA[] = null, normIndicesB[] = null;
		int texIndicesA[] = null, texIndicesB[] = null;
		
		if(meshA != null)
		{
			coordsA = Java3DGeometryUtils.getFloatData("coordinates", meshA);
			normsA = Java3DGeometryUtils.getFloatData("normals", meshA);
			texCoordsA = Java3DGeometryUtils.getFloatData("texturecoordinates", meshA);
			
			coordIndicesA = Java3DGeometryUtils.getIndices("coordinates", meshA);
			normIndicesA = Java3DGeometryUtils.getIndices("normals", meshA);
			texIndicesA = Java3DGeometryUtils.getIndices("texturecoordinates", meshA);
		}

		if(meshB != null)
		{
			coordsB = Java3DGeometryUtils.getFloatData("coordinates", meshB);
			normsB = Java3DGeometryUtils.getFloatData("normals", meshB);
			texCoordsB = Java3DGeometryUtils.getFloatData("texturecoordinates", meshB);
			
			coordIndicesB = Java3DGeometryUtils.getIndices("coordinates", meshB);
			normIndicesB = Java3DGeometryUtils.getIndices("normals", meshB);
			texIndicesB = Java3DGeometryUtils.getIndices("texturecoordinates", meshB);
		}
	
		// Marks a result vertex that has no index in the mesh whose face is being processed.
		int CARVE_INDEX_NONE = -1;
		
		// Normals and texture coordinates are deduplicated by value: vecmath tuples compare and
		// hash by component, so equal vectors share one output index, numbered in first-seen
		// order. Normal (0,0,1) gets 0, then (1,0,0) gets 1, and (0,0,1) seen again reuses 0. Keys
		// must not be changed once stored.
		Map<Vector3f, Integer> meshNormMap = new HashMap<Vector3f, Integer>();
		Map<Vector2f, Integer> meshTexCoordMap = new HashMap<Vector2f, Integer>();
		// Each gets one entry per result face corner, in coordIndices order, whichever branch
		// handles the face; the triangulation pass depends on this to find a corner's attributes
		// at that corner's position in coordIndices.
		ArrayList<Integer> meshNormIndices = new ArrayList<Integer>();
		ArrayList<Integer> meshTexCoordIndices = new ArrayList<Integer>();
		int nextNormIdx = 0;
		int nextTexCoordIdx = 0;
		
		ArrayList<Integer> meshAFaceSizes = new ArrayList<Integer>();
		ArrayList<Integer> meshACoordIndices = new ArrayList<Integer>();
		ArrayList<Integer> meshANormIndices = new ArrayList<Integer>();
		ArrayList<Integer> meshATexCoordIndices = new ArrayList<Integer>();
		
		ArrayList<Integer> meshBFaceSizes = new ArrayList<Integer>();
		ArrayList<Integer> meshBCoordIndices = new ArrayList<Integer>();
		ArrayList<Integer> meshBNormIndices = new ArrayList<Integer>();
		ArrayList<Integer> meshBTexCoordIndices = new ArrayList<Integer>();
		
		// Where the current face's corners start in coordIndices; with face sizes 3 and 4 the
		// second face starts at 3 and the next one at 7.
		int offset = 0;
		for(int idx=0; idx<origFaceMapping.length; idx+=2)
		{
			int whichMesh = origFaceMapping[idx];
			int origFaceIdx = origFaceMapping[idx + 1];
			// Each original input face is a triangle, so its three index entries start at three
			// times its face number; face 5 starts at entry 15.
			int faceOffset = origFaceIdx*3;
			if((whichMesh == LibZaltaNiaCSG.BOOLMESH.CARVE_MESH_LEFT.value() && meshA != null) ||
					(whichMesh == LibZaltaNiaCSG.BOOLMESH.CARVE_MESH_RIGHT.value() && meshB != null))
			{
				if(whichMesh == LibZaltaNiaCSG.BOOLMESH.CARVE_MESH_LEFT.value() && meshA != null)
				{
					meshAFaceSizes.add(faceSizes[idx >> 1]);
					for(int vertIdx=0; vertIdx<faceSizes[idx >> 1]; vertIdx++)
					{
						meshACoordIndices.add(coordIndices[offset + vertIdx]);

						// Doubling the vertex index reaches its pair in origVertMapping: the
						// source mesh at the even slot, the original index at the odd one.
						int vertWhichMesh = origVertMapping[coordIndices[offset + vertIdx] << 1];
						int origVertIdx = vertWhichMesh == LibZaltaNiaCSG.BOOLMESH.CARVE_MESH_LEFT.value() ? origVertMapping[(coordIndices[offset + vertIdx] << 1) + 1] : CARVE_INDEX_NONE;

						boolean foundVert = false;
						// A vertex created by the CSG operation, or one of mesh B, has no index in
						// mesh A and so no original attributes to copy.
						if(origVertIdx != CARVE_INDEX_NONE)
						{
							// Finds which corner of the original triangle this vertex is, so that
							// corner's own normal and texture indices can be reused.
							for(int triV = 0; triV < 3; triV++)
							{
								if(origVertIdx == coordIndicesA[faceOffset + triV])
								{
									meshANormIndices.add(normIndicesA[faceOffset + triV]);
									meshATexCoordIndices.add(texIndicesA[faceOffset + triV]);
									foundVert = true;
									break;
								}
							}
						}
						
						Vector3f n = null;
						Vector2f t = null;
						
						if(foundVert)
						{
							// The indices just appended above are read back to fetch the actual
							// normal and texture coordinate values.
							int nidx = meshANormIndices.get(meshANormIndices.size() - 1);						
							n = new Vector3f(normsA[nidx*3], normsA[nidx*3+1], normsA[nidx*3+2]);

							int tidx = meshATexCoordIndices.get(meshATexCoordIndices.size() - 1);
							t = new Vector2f(texCoordsA[tidx*2], texCoordsA[tidx*2+1]);
						} else 
						{
							// Otherwise the three corners of the original triangle are passed to
							// Vertex.interpolate together with the result position, and the
							// texture coordinate it yields is used, while the normal is that of
							// the triangle's first corner.
							Point3d p1 = new Point3d(coordsA[coordIndicesA[faceOffset]*3], coordsA[coordIndicesA[faceOffset]*3 + 1], coordsA[coordIndicesA[faceOffset]*3 + 2]);
							Point3d p2 = new Point3d(coordsA[coordIndicesA[faceOffset+1]*3], coordsA[coordIndicesA[faceOffset+1]*3 + 1], coordsA[coordIndicesA[faceOffset+1]*3 + 2]);
							Point3d p3 = new Point3d(coordsA[coordIndicesA[faceOffset+2]*3], coordsA[coordIndicesA[faceOffset+2]*3 + 1], coordsA[coordIndicesA[faceOffset+2]*3 + 2]);
							
							Vector3f n1 = new Vector3f(normsA[normIndicesA[faceOffset]*3], normsA[normIndicesA[faceOffset]*3 + 1], normsA[normIndicesA[faceOffset]*3 + 2]);
							Vector3f n2 = new Vector3f(normsA[normIndicesA[faceOffset+1]*3], normsA[normIndicesA[faceOffset+1]*3 + 1], normsA[normIndicesA[faceOffset+1]*3 + 2]);
							Vector3f n3 = new Vector3f(normsA[normIndicesA[faceOffset+2]*3], normsA[normIndicesA[faceOffset+2]*3 + 1], normsA[normIndicesA[faceOffset+2]*3 + 2]);
							
							TexCoord2f t1 = new TexCoord2f(texCoordsA[texIndicesA[faceOffset]*2], texCoordsA[texIndicesA[faceOffset]*2+1]);
							TexCoord2f t2 = new TexCoord2f(texCoordsA[texIndicesA[faceOffset+1]*2], texCoordsA[texIndicesA[faceOffset+1]*2+1]);
							TexCoord2f t3 = new TexCoord2f(texCoordsA[texIndicesA[faceOffset+2]*2], texCoordsA[texIndicesA[faceOffset+2]*2+1]);
							
							Vertex v1 = new Vertex(p1, n1, t1, null, null);
							Vertex v2 = new Vertex(p2, n2, t2, null, null);
							Vertex v3 = new Vertex(p3, n3, t3, null, null);
							
							Point3d iP = new Point3d(coordData[coordIndices[offset + vertIdx]*3], coordData[coordIndices[offset + vertIdx]*3 + 1], coordData[coordIndices[offset + vertIdx]*3 + 2]);
							Vertex iPt = new Vertex(iP);

							iPt.interpolate(v1,v2,v3);
							
							TexCoord2f tVal = iPt.getTexCoord();
							t = new Vector2f(tVal.x, tVal.y);
							
							int nidx = normIndicesA[faceOffset];
							n = new Vector3f(normsA[nidx*3], normsA[nidx*3+1], normsA[nidx*3+2]);
							if(origVertIdx != CARVE_INDEX_NONE)
								System.out.println("Error vertex having index " + origVertIdx + " not found!");
						}
						
						// In B minus A, faces kept from mesh A line the cut in the result, so
						// their normals are flipped to face out of it; the flip comes before the
						// map lookup, so the flipped vector is what gets stored.
						if(operation == LibZaltaNiaCSG.OP.B_MINUS_A)
							n.negate();
						
						// An unseen normal takes the next free index; a repeat takes the index
						// stored for it earlier.
						Integer newNormIdx = meshNormMap.get(n);
						if(newNormIdx == null)
						{
							meshNormMap.put(n, nextNormIdx);
							newNormIdx = nextNormIdx++;
						}
						
						meshNormIndices.add(newNormIdx);
						
						// Texture coordinates are numbered the same way as normals, in their own
						// sequence.
						Integer newTexCoordIdx = meshTexCoordMap.get(t);
						if(newTexCoordIdx == null)
						{
							meshTexCoordMap.put(t, nextTexCoordIdx);
							newTexCoordIdx = nextTexCoordIdx++;
						}
						
						meshTexCoordIndices.add(newTexCoordIdx);
					}
				} else if(whichMesh == LibZaltaNiaCSG.BOOLMESH.CARVE_MESH_RIGHT.value() && meshB != null)
				{
					// Mirrors the mesh A branch with mesh B's data; a vertex with no matching
					// corner here also gets -1 entries in the mesh B lists, which are read only
					// right after a match.
					meshBFaceSizes.add(faceSizes[idx >> 1]);
					for(int vertIdx=0; vertIdx<faceSizes[idx >> 1]; vertIdx++)
					{
						meshBCoordIndices.add(coordIndices[offset + vertIdx]);

						int vertWhichMesh = origVertMapping[coordIndices[offset + vertIdx] << 1];
						int origVertIdx = vertWhichMesh == LibZaltaNiaCSG.BOOLMESH.CARVE_MESH_RIGHT.value() ? origVertMapping[(coordIndices[offset + vertIdx] << 1) + 1] : CARVE_INDEX_NONE;
						
						boolean foundVert = false;
						if(origVertIdx != CARVE_INDEX_NONE)
						{
							for(int triV = 0; triV < 3; triV++)
							{
								if(origVertIdx == coordIndicesB[faceOffset + triV])
								{
									meshBNormIndices.add(normIndicesB[faceOffset + triV]);
									meshBTexCoordIndices.add(texIndicesB[faceOffset + triV]);
									foundVert = true;
									break;
								}
							}
						}
						
						Vector3f n = null;
						Vector2f t = null;

						if(foundVert)
						{
							int nidx = meshBNormIndices.get(meshBNormIndices.size() - 1);						
							n = new Vector3f(normsB[nidx*3], normsB[nidx*3+1], normsB[nidx*3+2]);
							
							int tidx = meshBTexCoordIndices.get(meshBTexCoordIndices.size() - 1);
							t = new Vector2f(texCoordsB[tidx*2], texCoordsB[tidx*2+1]);
						} else // This is an interpolated vertex.
						{
							Point3d p1 = new Point3d(coordsB[coordIndicesB[faceOffset]*3], coordsB[coordIndicesB[faceOffset]*3 + 1], coordsB[coordIndicesB[faceOffset]*3 + 2]);
							Point3d p2 = new Point3d(coordsB[coordIndicesB[faceOffset+1]*3], coordsB[coordIndicesB[faceOffset+1]*3 + 1], coordsB[coordIndicesB[faceOffset+1]*3 + 2]);
							Point3d p3 = new Point3d(coordsB[coordIndicesB[faceOffset+2]*3], coordsB[coordIndicesB[faceOffset+2]*3 + 1], coordsB[coordIndicesB[faceOffset+2]*3 + 2]);
							
							Vector3f n1 = new Vector3f(normsB[normIndicesB[faceOffset]*3], normsB[normIndicesB[faceOffset]*3 + 1], normsB[normIndicesB[faceOffset]*3 + 2]);
							Vector3f n2 = new Vector3f(normsB[normIndicesB[faceOffset+1]*3], normsB[normIndicesB[faceOffset+1]*3 + 1], normsB[normIndicesB[faceOffset+1]*3 + 2]);
							Vector3f n3 = new Vector3f(normsB[normIndicesB[faceOffset+2]*3], normsB[normIndicesB[faceOffset+2]*3 + 1], normsB[normIndicesB[faceOffset+2]*3 + 2]);

							TexCoord2f t1 = new TexCoord2f(texCoordsB[texIndicesB[faceOffset]*2], texCoordsB[texIndicesB[faceOffset]*2+1]);
							TexCoord2f t2 = new TexCoord2f(texCoordsB[texIndicesB[faceOffset+1]*2], texCoordsB[texIndicesB[faceOffset+1]*2+1]);
							TexCoord2f t3 = new TexCoord2f(texCoordsB[texIndicesB[faceOffset+2]*2], texCoordsB[texIndicesB[faceOffset+2]*2+1]);

							Vertex v1 = new Vertex(p1, n1, t1, null, null);
							Vertex v2 = new Vertex(p2, n2, t2, null, null);
							Vertex v3 = new Vertex(p3, n3, t3, null, null);
							
							Point3d iP = new Point3d(coordData[coordIndices[offset + vertIdx]*3], coordData[coordIndices[offset + vertIdx]*3 + 1], coordData[coordIndices[offset + vertIdx]*3 + 2]);
							Vertex iPt = new Vertex(iP);

							iPt.interpolate(v1,v2,v3);
							
							TexCoord2f tVal = iPt.getTexCoord();
							t = new Vector2f(tVal.x, tVal.y);
							
							int nidx = normIndicesB[faceOffset];
							n = new Vector3f(normsB[nidx*3], normsB[nidx*3+1], normsB[nidx*3+2]);
							if(origVertIdx != CARVE_INDEX_NONE)
								System.out.println("Error vertex having index " + origVertIdx + " not found!");
							
							meshBNormIndices.add(-1);
							meshBTexCoordIndices.add(-1);
						}

						// In A minus B, faces kept from mesh B line the cut, so their normals are
						// flipped.
						if(operation == LibZaltaNiaCSG.OP.A_MINUS_B)
							n.negate();

						Integer newNormIdx = meshNormMap.get(n);
						if(newNormIdx == null)
						{
							meshNormMap.put(n, nextNormIdx);
							newNormIdx = nextNormIdx++;
						}
						
						meshNormIndices.add(newNormIdx);
						
						Integer newTexCoordIdx = meshTexCoordMap.get(t);
						if(newTexCoordIdx == null)
						{
							meshTexCoordMap.put(t, nextTexCoordIdx);
							newTexCoordIdx = nextTexCoordIdx++;
						}
						
						meshTexCoordIndices.add(newTexCoordIdx);
					}
				}
			} else
			{
				// A face whose source mesh was not supplied still needs one attribute entry per
				// corner to keep the lists in step with coordIndices, so index 0 is used for both.
				System.out.println("faceIndex = " + (idx >> 1) + " origfaceIdx = " + origFaceIdx);
				for(int vertIdx=0; vertIdx<faceSizes[idx >> 1]; vertIdx++)
				{
					meshNormIndices.add(0);
					meshTexCoordIndices.add(0);
				}
			}
			
			// Advances past this face's corners whichever branch ran.
			offset += faceSizes[idx >> 1];
		}
		
		ArrayList<Integer> triangulatedIndices = new ArrayList<Integer>();
		ArrayList<Integer> triangulatedNormIndices = new ArrayList<Integer>();
		ArrayList<Integer> triangulatedTexCoordIndices = new ArrayList<Integer>();
		
		int coordIdxOffset = 0;
		Set<Edge> outerEdges = new HashSet<Edge>();
		Set<Edge> outerEdges2 = new HashSet<Edge>();
		// One triangulator is reused for every face.
		EarClippingTriangulator tri = new EarClippingTriangulator();
		for(int faceIdx=0; faceIdx<faceSizes.length; faceIdx++)
		{
			// Each face's size comes from faceSizes when sizes vary, else from vPerFace.
			int faceSize = (vPerFace == -1) ? faceSizes[faceIdx] : vPerFace;
			
			if(faceSize > 3 && testConnectivity)
			{
				for(int j=0; j<faceSize; j++)
				{
					int nextIdx = (j+1)%faceSize;
					outerEdges2.add(new Edge(coordIndices[coordIdxOffset + j], coordIndices[coordIdxOffset + nextIdx]));
					outerEdges.add(new Edge(j, nextIdx));
				}
			}

			// Only faces above three corners are tested; their positions are gathered for
			// ObjectFile.isConvex and for the projection below.
			boolean testForConvexity = faceSize > 3;
			
			boolean isConvex = true;

			// Faces with more than three vertices are checked for convexity; the ear clipping
			// triangulator below expects a consistent vertex winding.
			
			ArrayList<Point3f> pointList = new ArrayList<Point3f>();
			
			if(testForConvexity)
			{
				for(int vIdx=0; vIdx<faceSize; vIdx++)
				{
					Point3f coord = new Point3f(coordData[coordIndices[coordIdxOffset + vIdx]*3], coordData[coordIndices[coordIdxOffset + vIdx]*3 + 1], coordData[coordIndices[coordIdxOffset + vIdx]*3 + 2]);
					pointList.add(coord);
				}
					
				isConvex = ObjectFile.isConvex(pointList);
			}

			int indices[];
			// This condition sends every face that is not a triangle to ear clipping, convex or
			// not, so the fan branch only ever sees triangles and yields the single triangle
			// 0,1,2.
			if(!isConvex || faceSize != 3) //Use libGDX below to triangulate non-convex polygons or polygons having more than 3 vertices.
			{
				// ObjectFile.projectFace flattens the corners to 2D for the triangulator, whose
				// output is triangles as indices into this face's own corner list, three per
				// triangle, so a quad gives six.
				float pts2D[] = ObjectFile.projectFace(pointList);

				ShortArray idxArr = tri.computeTriangles(pts2D);

				// reverse clockwise results so the winding matches the input
				for(int ii=0; ii<idxArr.size; ii++)
				{
					// The scan stops at the first 0 or 1 directly followed by the other; if 1
					// comes before 0 the whole list is reversed, which flips each triangle's
					// corner order along with the triangle order, so 1,0,2 becomes 2,0,1.
					if(idxArr.items[ii] == 1 && idxArr.items[ii + 1] == 0)
					{
						idxArr.reverse();
						break;
					} else if(idxArr.items[ii] == 0 && idxArr.items[ii + 1] == 1)
					{
						break;
					}
				}
				
				// The short indices are widened to ints before use.
				short idxArr2[] = idxArr.toArray();
				
				indices = new int[idxArr2.length];
				for(int ii=0; ii<idxArr2.length; ii++)
					indices[ii] = idxArr2[ii];
			} else

			{
				// For a triangle this fan gives one triangle with local corners 0, 1 and 2.
				indices = new int[(faceSize-2)*3];
				for(int v=0; v<faceSize-2; v++)
				{
					indices[v*3] = 0;
					indices[v*3+1] = v+1;
					indices[v*3+2] = v+2;
				}
			}
				
			if(indices != null)
			{
				if(indices.length > 3 && testConnectivity) //face was retriangulated
				{
					Set<Edge> unmatchedEdgeSet = findUnmatchedEdges(indices, indices.length/3, 3, null);
					unmatchedEdgeSet.removeAll(outerEdges);

					if(!unmatchedEdgeSet.isEmpty())
						System.out.println("TROUBLE!");
				}

				// Local corner numbers are offset by coordIdxOffset to reach the face's entries:
				// the coordinate index comes from coordIndices, the normal and texture indices
				// from the per-corner lists of the first pass. For a face starting at 7, local
				// corner 2 reads entry 9.
				for(int v=0; v<indices.length; v+=3)
				{
					triangulatedIndices.add(coordIndices[coordIdxOffset + indices[v]]);
					triangulatedIndices.add(coordIndices[coordIdxOffset + indices[v+1]]);
					triangulatedIndices.add(coordIndices[coordIdxOffset + indices[v+2]]);

					
					triangulatedNormIndices.add(meshNormIndices.get(coordIdxOffset + indices[v]));
					triangulatedNormIndices.add(meshNormIndices.get(coordIdxOffset + indices[v+1]));
					triangulatedNormIndices.add(meshNormIndices.get(coordIdxOffset + indices[v+2]));
					
					triangulatedTexCoordIndices.add(meshTexCoordIndices.get(coordIdxOffset + indices[v]));
					triangulatedTexCoordIndices.add(meshTexCoordIndices.get(coordIdxOffset + indices[v+1]));
					triangulatedTexCoordIndices.add(meshTexCoordIndices.get(coordIdxOffset + indices[v+2]));
				}
			}
			// Advances to the next face's first corner in coordIndices.
			coordIdxOffset += faceSize;
		}

		// The three index lists have equal length, three entries per triangle, and are copied into
		// arrays for Java 3D.
		int numCoordIndices = triangulatedIndices.size();
		int triIndices[] = new int[triangulatedIndices.size()];
		int triNormIndices[] = new int[triangulatedNormIndices.size()];
		int triTexCoordIndices[] = new int[triangulatedTexCoordIndices.size()];
		coordIdxOffset = 0;
		for(Integer idx : triangulatedIndices)
			triIndices[coordIdxOffset++] = idx;
		coordIdxOffset = 0;
		for(Integer idx : triangulatedNormIndices)
			triNormIndices[coordIdxOffset++] = idx;
		coordIdxOffset = 0;
		for(Integer idx : triangulatedTexCoordIndices)
			triTexCoordIndices[coordIdxOffset++] = idx;

		System.out.println("There are " + numFaces + " faces in the output. vPerFace = " + vPerFace);
		if(testConnectivity)
		{
			findUnmatchedEdges(coordIndices, numFaces, vPerFace, faceSizes);
		}		
		
		System.out.println("There are " + (triangulatedIndices.size()/3) + " tris in the output.");
		if(testConnectivity)
			findUnmatchedEdges(triIndices, triIndices.length/3, 3, null);

		// The result carries positions, normals and 2D texture coordinates.
		int geometryFlags = 0;

		geometryFlags |= IndexedTriangleArray.COORDINATES;
		geometryFlags |= IndexedTriangleArray.NORMALS;
		geometryFlags |= IndexedTriangleArray.TEXTURE_COORDINATE_2;
		
		// One texture coordinate set, mapped to texture unit 0, and no extra vertex attributes.
		int texCoordSetCount = 1;
		int texCoordSetMap[] = { 0 };
		int vertexAttrCount = 0;
		int vertexAttrSizes[] = null;
		
		// The triangle array's vertex count bounds its coordinate, normal and texture arrays
		// alike, so it is raised to the largest of them; 100 coordinates with 140 distinct texture
		// coordinates and 60 distinct normals give 140.
		numCoords = (numCoords > meshTexCoordMap.keySet().size()) ? numCoords:meshTexCoordMap.keySet().size();
		numCoords = (numCoords > meshNormMap.keySet().size()) ? numCoords:meshNormMap.keySet().size();
		
		IndexedTriangleArray itris = new IndexedTriangleArray(numCoords,
				geometryFlags, texCoordSetCount, texCoordSetMap,
				vertexAttrCount, vertexAttrSizes, numCoordIndices);
		
		
		Java3DUtils.setStandardPermissions(itris);
		
		// Sized by that shared count; slots that no map entry reaches stay zero.
		float normData[] = new float[3*numCoords];
		float texCoordData[] = new float[2*numCoords];

		// Each distinct vector is written at the index the first pass gave it.
		for(Vector3f n : meshNormMap.keySet())
		{
			int nIdx = meshNormMap.get(n);
			normData[nIdx*3] = n.x;
			normData[nIdx*3 + 1] = n.y;
			normData[nIdx*3 + 2] = n.z;
		}
		
		for(Vector2f t : meshTexCoordMap.keySet())
		{
			int tIdx = meshTexCoordMap.get(t);
			texCoordData[tIdx*2] = t.x;
			texCoordData[tIdx*2 + 1] = t.y;
		}

		// Positions are stored as the library returned them; only the indices are the triangulated
		// ones.
		Java3DGeometryUtils.setFloatData("coordinates", coordData, itris);
		Java3DGeometryUtils.setIndices("coordinates", triIndices, itris);
		Java3DGeometryUtils.setFloatData("normals", normData, itris);
		Java3DGeometryUtils.setIndices("normals", triNormIndices, itris);
		Java3DGeometryUtils.setFloatData("texturecoordinates", texCoordData, itris);
		Java3DGeometryUtils.setIndices("texturecoordinates", triTexCoordIndices, itris);

		return itris;
	}
	
	// Transform the polyhedron's vertices by the given transform.
	public void transform(Transform3D t)
	{
		// Applies t to each vertex position in the coordinate array and hands the updated floats
		// back to coordData as a new pointer. The cached Java 3D geometry is not touched, so a
		// shape loaded by addShape still shows the old positions.
		float ptData[] = coordData().getFloats(numCoords()*3);
		for(int i=0; i<numCoords(); i++)
		{
			Point3f p = new Point3f(ptData[i*3], ptData[i*3 + 1], ptData[i*3 + 2]);
			t.transform(p);
			ptData[i*3] = p.x; ptData[i*3 + 1] = p.y; ptData[i*3 + 2] = p.z;
		}

		FloatBuffer pV = FloatBuffer.wrap(ptData);
		coordData(Pointer.pointerToFloats(pV));
	}
	
	// Show a graphical rendering of our data.
	public void showResult(RenderFrame renderer)
	{
		// Adds the result mesh as the meshResult data set and, when shared edges exist, red edge
		// lines and red spheres of radius 0.001 as the edges and points data sets.
		Shape3D shape3D = constructSceneModel();
		Shape3D edges3D = null;
		
		edges3D = constructSharedEdgeModel(new Color3f(1.0f, 0.0f, 0.0f));
		BranchGroup points3D = constructEdgePointModel(new Color3f(1.0f, 0.0f, 0.0f), 0.001f);
		
		if (shape3D != null) {
			BranchGroup bg = new BranchGroup(); 
			Java3DUtils.setStandardPermissions(bg);
			bg.addChild(shape3D);
			renderer.addDataSet("meshResult", "meshResult", "meshResult", bg);
			
			if(edges3D != null)
			{
				bg = new BranchGroup(); 
				Java3DUtils.setStandardPermissions(bg);
				bg.addChild(edges3D);
				renderer.addDataSet("edges", "edges", "edges", bg);
			}
			
			if(points3D != null)
				renderer.addDataSet("points", "points", "points", points3D);
				
		} else  {
			System.out.println("Result is NULL!");
		}
	
	}

	public void setAppearance(Appearance app)
	{
		appearance = app;
	}
	
	public Appearance getAppearance()
	{
		return appearance;
	}
	
	// You can add new tests to this main method to further test functionality.
	public static void main(String[] args) {
	    // setup the frame to contain our results
	    RenderFrame rframe = new RenderFrame();
		
		// Two cylinders and a sphere become the inputs; their triangle arrays are kept because
		// each result's attributes are rebuilt from them.
		CylinderGroup cylinderA = new CylinderGroup(2.0, 2.0, "testA");
		IndexedGeometryArray igeomA = cylinderA.getPrimitive().getIndexedTriangleArray();
		Appearance appA = cylinderA.getAppearance();
		
		CylinderGroup cylinderB = new CylinderGroup(1.0, 1.0, "testB");
		IndexedGeometryArray igeomB = cylinderB.getPrimitive().getIndexedTriangleArray();
		Appearance appB = cylinderB.getAppearance();
	    
		SphereGroup sphereC = new SphereGroup(1.7, "testC");
		IndexedGeometryArray igeomC = sphereC.getPrimitive().getIndexedTriangleArray();
		Appearance appC = sphereC.getAppearance();
		
		// populate the meshes with the shapes and their appearances
		Java3DJCarveMesh meshA = new Java3DJCarveMesh();
	    // Copies each shape's coordinates and indices into the arrays the CSG library reads.
	    meshA.addShape(igeomA, appA);
	    
	    Java3DJCarveMesh meshB = new Java3DJCarveMesh();
	    meshB.addShape(igeomB, appB);
	    
	    Java3DJCarveMesh meshC = new Java3DJCarveMesh();
	    meshC.addShape(igeomC, appC);
	    
	    // Starts empty; LibZaltaNiaCSG.intersect fills it with the result.
	    Java3DJCarveMesh meshAB = new Java3DJCarveMesh();
        
        Transform3D tB = new Transform3D();
        tB.setTranslation(new Vector3f(1.0f, 0.7f, 0.7f));
        // Only the library-side coordinates of B and C move, by the translations given.
        meshB.transform(tB);
        
        Transform3D tC = new Transform3D();
        tC.setTranslation(new Vector3f(0.1f, 1.0f, 0.5f));
        meshC.transform(tC);
        
        LibZaltaNiaCSG.OP operationAB = LibZaltaNiaCSG.OP.A_MINUS_B;
        // Subtracts B from A into meshAB; the geometry is then rebuilt with the same operation, so
        // faces kept from B get flipped normals.
        int status = LibZaltaNiaCSG.intersect(meshA, meshB, meshAB, operationAB);
        meshAB.appearance = meshA.appearance;
        // Assigning igeom directly caches the rebuilt geometry, so showResult and later
        // getIndexedGeometryArray calls use it.
        meshAB.igeom = meshAB.getIndexedGeometryArray(igeomA, igeomB, operationAB);
        meshAB.showResult(rframe);
        
        if(meshC != null)
        {
        	// The subtraction's result becomes the left operand of a union with the sphere: its
        	// triangle array is loaded into a fresh mesh and also passed as the attribute source
        	// for that side.
        	IndexedGeometryArray igeomAB = meshAB.getIndexedGeometryArray();
        	Appearance appAB = meshAB.getAppearance();
        	Java3DJCarveMesh meshAB_ = new Java3DJCarveMesh();
        	Java3DJCarveMesh meshAB_C = new Java3DJCarveMesh();
        	meshAB_.addShape(igeomAB, appAB);
        	
    	    LibZaltaNiaCSG.OP operationAB_C = LibZaltaNiaCSG.OP.UNION;
    	    status = LibZaltaNiaCSG.intersect(meshAB_, meshC, meshAB_C, operationAB_C);
    	    meshAB_C.appearance = meshAB_.appearance;
    	    // A union flips no normals, since only the two subtraction operations do.
    	    meshAB_C.igeom = meshAB_C.getIndexedGeometryArray(igeomAB, igeomC, operationAB_C);
    	    meshAB_C.showResult(rframe);
        } 
	}
}
