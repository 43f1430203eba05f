package aspect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;

/**
 * A BorderLayout that docks any number of components (toolbars) on each edge. Components on an
 * edge are stacked inward in the order they are added; the center holds one component and gets
 * the space that is left.
 */
public class AKDockLayout extends BorderLayout
{
   private ArrayList North = new ArrayList();
   private ArrayList South = new ArrayList();
   private ArrayList East = new ArrayList();
   private ArrayList West = new ArrayList();
   private Component Center = null;

   public AKDockLayout()
   {
      super();
   }

   public void addLayoutComponent(String name, Component comp)
   {
      synchronized (comp.getTreeLock())
      {
         removeLayoutComponent(comp);
         if (NORTH.equals(name))
            North.add(comp);
         else if (SOUTH.equals(name))
            South.add(comp);
         else if (EAST.equals(name))
            East.add(comp);
         else if (WEST.equals(name))
            West.add(comp);
         else
            Center = comp;
      }
   }

   public void removeLayoutComponent(Component comp)
   {
      synchronized (comp.getTreeLock())
      {
         North.remove(comp);
         South.remove(comp);
         East.remove(comp);
         West.remove(comp);
         if (Center == comp)
            Center = null;
      }
   }

   /** Forgets the components docked on the edges; the center component stays. */
   public void clearAll()
   {
      North.clear();
      South.clear();
      East.clear();
      West.clear();
   }

   public void layoutContainer(Container target)
   {
      synchronized (target.getTreeLock())
      {
         Insets insets = target.getInsets();
         int top = insets.top;
         int bottom = target.getHeight() - insets.bottom;
         int left = insets.left;
         int right = target.getWidth() - insets.right;
         Component c;

         for (int i = 0; i < North.size(); i++)
         {
            c = (Component)North.get(i);
            if (!c.isVisible()) continue;
            int h = c.getPreferredSize().height;
            c.setBounds(left, top, right - left, h);
            top += h + getVgap();
         }
         for (int i = 0; i < South.size(); i++)
         {
            c = (Component)South.get(i);
            if (!c.isVisible()) continue;
            int h = c.getPreferredSize().height;
            bottom -= h;
            c.setBounds(left, bottom, right - left, h);
            bottom -= getVgap();
         }
         for (int i = 0; i < West.size(); i++)
         {
            c = (Component)West.get(i);
            if (!c.isVisible()) continue;
            int w = c.getPreferredSize().width;
            c.setBounds(left, top, w, Math.max(0, bottom - top));
            left += w + getHgap();
         }
         for (int i = 0; i < East.size(); i++)
         {
            c = (Component)East.get(i);
            if (!c.isVisible()) continue;
            int w = c.getPreferredSize().width;
            right -= w;
            c.setBounds(right, top, w, Math.max(0, bottom - top));
            right -= getHgap();
         }
         if (Center != null && Center.isVisible())
            Center.setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
      }
   }

   public Dimension preferredLayoutSize(Container target)
   {
      return layoutSize(target, true);
   }

   public Dimension minimumLayoutSize(Container target)
   {
      return layoutSize(target, false);
   }

   private Dimension layoutSize(Container target, boolean preferred)
   {
      synchronized (target.getTreeLock())
      {
         Dimension size = new Dimension(0, 0);
         Dimension d;
         if (Center != null && Center.isVisible())
            size.setSize(preferred ? Center.getPreferredSize() : Center.getMinimumSize());

         ArrayList sides = new ArrayList(West);
         sides.addAll(East);
         for (int i = 0; i < sides.size(); i++)
         {
            Component c = (Component)sides.get(i);
            if (!c.isVisible()) continue;
            d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            size.width += d.width + getHgap();
            size.height = Math.max(size.height, d.height);
         }

         ArrayList ends = new ArrayList(North);
         ends.addAll(South);
         for (int i = 0; i < ends.size(); i++)
         {
            Component c = (Component)ends.get(i);
            if (!c.isVisible()) continue;
            d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            size.width = Math.max(size.width, d.width);
            size.height += d.height + getVgap();
         }

         Insets insets = target.getInsets();
         size.width += insets.left + insets.right;
         size.height += insets.top + insets.bottom;
         return size;
      }
   }
}
