package app;

import java.awt.BorderLayout;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Transform3D;
import javax.swing.JFrame;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;

import utils.Java3DUtils;

/**
 * The program's window: a lit Java3D scene, seen from (0, 0, 10) towards the origin, that the mouse
 * orbits, rotates and zooms; data sets are added to it while it is shown.
 */
public class RenderFrame extends JFrame {

	/**
	 * Data sets are added to this group after it goes live, which works only because it gets its
	 * capability bits below before addBranchGraph.
	 */
	private final BranchGroup scene = new BranchGroup();

	public RenderFrame()
	{
		super("ZaltaNia CSG");
		Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
		getContentPane().add(canvas, BorderLayout.CENTER);
		SimpleUniverse universe = new SimpleUniverse(canvas);

		Transform3D eye = new Transform3D();
		// The eye sits 10 units up the z axis; the view platform looks down -z, so at the origin.
		eye.setTranslation(new Vector3d(0, 0, 10));
		universe.getViewingPlatform().getViewPlatformTransform().setTransform(eye);
		// Anything farther than 100 from the eye is clipped, so data sets must stay well inside
		// that range.
		universe.getViewer().getView().setBackClipDistance(100);

		// The orbit behaviour and both lights act only inside this sphere of radius 1000 around
		// the origin.
		BoundingSphere bounds = new BoundingSphere(new Point3d(), 1000);
		OrbitBehavior orbit = new OrbitBehavior(canvas, OrbitBehavior.REVERSE_ALL);
		orbit.setSchedulingBounds(bounds);
		universe.getViewingPlatform().setViewPlatformBehavior(orbit);

		AmbientLight ambient = new AmbientLight(new Color3f(0.3f, 0.3f, 0.3f));
		ambient.setInfluencingBounds(bounds);
		scene.addChild(ambient);
		DirectionalLight light = new DirectionalLight(new Color3f(1f, 1f, 1f), new Vector3f(-1f, -1f, -1f));
		light.setInfluencingBounds(bounds);
		scene.addChild(light);
		// Must precede addBranchGraph: once live, the bits can no longer be set, and adding
		// children would be refused.
		Java3DUtils.setStandardPermissions(scene);
		universe.addBranchGraph(scene);

		setSize(800, 600);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Adds a data set to the live scene, the group named by name.
	 */
	public void addDataSet(String id, String name, String description, BranchGroup dataSet)
	{
		dataSet.setName(name);
		// Only a BranchGroup can be added to a live group, and dataSet must not already have a
		// parent.
		scene.addChild(dataSet);
	}
}
