package utils;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;

public class Java3DUtils {

	/**
	 * Sets the capability bits that let the object still be read and changed once its scene graph
	 * is live: children of a group, geometry and appearance of a shape, the attributes of an
	 * appearance, the data and indices of a geometry. An object that is already live or compiled
	 * keeps the bits it has: they can no longer be changed.
	 */
	public static void setStandardPermissions(SceneGraphObject object)
	{
		// Setting a capability on a live or compiled object throws, so such objects are skipped.
		if (object.isLive() || object.isCompiled())
			return;
		int bits[] = {};
		// Lets the group be detached from a live parent later; the group bits below apply to it as
		// well.
		if (object instanceof BranchGroup)
			object.setCapability(BranchGroup.ALLOW_DETACH);
		// Only this object is handled: children, a shape's geometry and appearance each need their
		// own call.
		if (object instanceof Group)
			bits = new int[] {Group.ALLOW_CHILDREN_READ, Group.ALLOW_CHILDREN_WRITE, Group.ALLOW_CHILDREN_EXTEND};
		else if (object instanceof Shape3D)
			bits = new int[] {Shape3D.ALLOW_GEOMETRY_READ, Shape3D.ALLOW_GEOMETRY_WRITE,
					Shape3D.ALLOW_APPEARANCE_READ, Shape3D.ALLOW_APPEARANCE_WRITE};
		else if (object instanceof Appearance)
			bits = new int[] {Appearance.ALLOW_MATERIAL_READ, Appearance.ALLOW_MATERIAL_WRITE,
					Appearance.ALLOW_TEXTURE_READ, Appearance.ALLOW_TEXTURE_WRITE,
					Appearance.ALLOW_COLORING_ATTRIBUTES_READ, Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE,
					Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ, Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE};
		else if (object instanceof GeometryArray)
			bits = new int[] {GeometryArray.ALLOW_COUNT_READ, GeometryArray.ALLOW_FORMAT_READ,
					GeometryArray.ALLOW_COORDINATE_READ, GeometryArray.ALLOW_COORDINATE_WRITE,
					GeometryArray.ALLOW_NORMAL_READ, GeometryArray.ALLOW_NORMAL_WRITE,
					GeometryArray.ALLOW_TEXCOORD_READ, GeometryArray.ALLOW_TEXCOORD_WRITE};
		for (int bit : bits)
			object.setCapability(bit);
		// An IndexedGeometryArray is also a GeometryArray, so it gets both sets of bits.
		if (object instanceof IndexedGeometryArray)
			for (int bit : new int[] {IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ,
					IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE, IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ,
					IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE, IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ,
					IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_WRITE})
				object.setCapability(bit);
	}
}
