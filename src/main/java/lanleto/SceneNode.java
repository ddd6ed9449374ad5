/*
 * Builds a tree of 2D nodes whose offsets and scales form local transforms. transform() composes
 * the parent's transform with the local one, writes world coordinates of the node's polylines and
 * point marker into per-node buffers, then recurses into the children. paint() only draws those
 * buffers, so transform must run after any change and before paint. All nodes share one static
 * scratch transform.
 */
package lanleto;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneNode
{
	private Vector children;
	private SceneNode parent;
	private boolean visible = true;
	private int offsetX;
	private int offsetY;
	/**
	 * Scale factors are 16.16 fixed point, so 1 << 16 is 1.0. At that value rebuildTransform skips
	 * the scale step.
	 */
	private int scaleX = (1 << 16);
	private int scaleY = (1 << 16);
	private Transform2D localTransform = new Transform2D();
	/**
	 * Created only by addChild, together with children. It keeps the composed transform for the
	 * children.
	 */
	private Transform2D worldTransform = null;
	/**
	 * False means localTransform must be rebuilt from the offset and scale. setOffset clears it.
	 */
	private boolean transformValid = false;
	/**
	 * Shared by every node, so each transform call overwrites what the parent left there.
	 */
	private static Transform2D scratchTransform = new Transform2D();
	/**
	 * 8 * 75 = 600 shorts, which is room for 300 x,y pairs. Each polyline must fit in it.
	 */
	private short[] scratchPoints = new short[8 * 75];
	/**
	 * Given as 0xRRGGBB. It is used for the point marker and for polylines when polylineColors is
	 * null.
	 */
	private int color = 0x00FF0000;
	private short[][] polylines;
	private int[] polylineColors;
	private short pointSize;
	private short[][] transformedPolylines;
	private short[] pointPosition;
	
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public final void setOffset(int x, int y)
	{
		// Invalidates only on a real change, so repeated equal offsets cost no rebuild.
		if (this.offsetX != x || this.offsetY != y)
		{
			this.offsetX = x;
			this.offsetY = y;
			this.transformValid = false;
		}
	}
	
	public final int getOffsetX()
	{
		return offsetX;
	}
	
	public final int getOffsetY()
	{
		return offsetY;
	}
	
	public final void setColor(int color)
	{
		this.color = color;
	}
	
	/**
	 * Each polyline is a flat x,y array. Output arrays of the same length are allocated here and
	 * filled by transform.
	 */
	public final void setPolylines(short[][] polylines, int[] lineColors)
	{
		this.polylines = polylines;
		this.polylineColors = lineColors;
		
		this.transformedPolylines
			= new short[polylines.length][];
		
		for (int i = 0;
			i < polylines.length; i += 1)
		{
			transformedPolylines[i] = new short[
				polylines[i].length];
		}
	}
	
	public final void setPointMarker()
	{
		// Drawn centered: 3 >> 1 = 1, so the square spans from position - 1 to position + 1.
		this.pointSize = 3;
		this.pointPosition = new short[2];
	}
	
	public final void transform(Transform2D t)
	{
		if (!visible || (polylines == null
			&& children == null && pointSize <= 0))
		{
			return;
		}
		
		// The result is t multiplied by localTransform. With no parent it is localTransform alone.
		Transform2D toWorld = scratchTransform;
		
		if (t != null)
		{
			toWorld.set(t);
			this.rebuildTransform();
			toWorld.multiply(localTransform);
		}
		
		else
		{
			this.rebuildTransform();
			toWorld.set(localTransform);
		}
		
		///// transform the polylines
		
		if (polylines != null)
		{
			short[][] points = polylines;
			short[] toWorldPoints = scratchPoints;
			short[][] pointsAfter  = transformedPolylines;
			final int npoints = points.length;
			
			for (int i = 0; i < npoints; i += 1)
			{
				// Pairs per polyline: 8 shorts give 4 points.
				int totalPoints = points[i].length >> 1;
				
				System.arraycopy(
					points[i],
					0, 
					toWorldPoints,
					0, 
					points[i].length);
				
				toWorld.transformPoints(
					toWorldPoints,
					totalPoints);
				
				for (int j = 0;
					j < points[i].length;
						j += 1)
				{
					pointsAfter[i][j] = toWorldPoints[j];
				}
			}
		}
		
		///// transform the point
		
		if (pointSize > 0)
		{
			short[] toWorldPoints = scratchPoints;
			short[] currentLocation = pointPosition;
			// Transforming the origin yields the node's own world position.
			toWorldPoints[0] = 0;
			toWorldPoints[1] = 0;
			toWorld.transformPoints(toWorldPoints, 1);
			currentLocation[0] = toWorldPoints[0];
			currentLocation[1] = toWorldPoints[1];
		}
		
		///// transform the children
		
		if (children != null)
		{
			// The copy is needed because the children's transform calls overwrite
			// scratchTransform.
			this.worldTransform.set(toWorld);
			
			for (int i = 0;
				i < children.size(); i += 1)
			{
				((SceneNode) children.elementAt(i))
					.transform(worldTransform);
			}
		}
	}
	
	private void rebuildTransform()
	{
		if (transformValid) return;
		
		Transform2D local = this.localTransform;
		local.reset();
		
		if (offsetX != 0 || offsetY != 0)
		{
			local.translate(offsetX, offsetY);
		}
		
		if (scaleX != (1 << 16) || scaleY != (1 << 16))
		{
			local.scale(scaleX, scaleY);
		}
		
		transformValid = true;
	}
	
	/**
	 * Detaches the child from any previous parent first. Re-adding to the same parent moves it to
	 * the end.
	 */
	public final void addChild(SceneNode child)
	{
		SceneNode parent = child.parent;
		
		if (parent != null)
		{
			if (parent.children != null)
				parent.children.removeElement(child);
		}
		
		if (children == null)
		{
			children = new Vector();
			worldTransform = new Transform2D();
		}
		
		children.addElement(child);
		child.parent = this;
	}
	
	public final void paint(Graphics g)
	{
		if (!visible || (polylines == null
			&& children == null && pointSize <= 0))
		{
			return;
		}
		
		if (polylines != null)
		{
			g.setColor(color);
			final short[][] points = transformedPolylines;
			final int[] colors = polylineColors;
			final int npolylines = points.length;
			
			for (int i = 0;
				i < npolylines; i += 1)
			{
				if (colors != null)
					g.setColor(colors[i]);
				
				final short[] polyline = points[i];
				
				final int npoints
					= polyline.length >> 1;
				
				int k = 0;
				
				// A polyline of n points draws n - 1 segments. With 3 points, k goes 0, 2, and one
				// point draws nothing.
				for (int j = 0;
					j < npoints - 1; j += 1)
				{
					g.drawLine(polyline[k],
						polyline[k + 1],
						polyline[k + 2],
						polyline[k + 3]);
					
					k += 2;
				}
			}
		}
		
		if (pointSize > 0)
		{
			g.setColor(color);
			
			g.fillRect(pointPosition[0]
				- (pointSize >> 1),
				pointPosition[1]
				- (pointSize >> 1),
				pointSize,
				pointSize);
		}
		
		// Children are painted after this node's own lines, so they appear on top.
		if (children != null)
		{
			final int n = children.size();
			
			for (int i = 0; i < n; i += 1)
			{
				((SceneNode) children.elementAt(i))
					.paint((g));
			}
		}
	}
}
