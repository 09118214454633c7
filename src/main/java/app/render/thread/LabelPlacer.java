/*
 * Background thread that, when scheduled, reads the view's frame and projection and gathers labels
 * from the enabled, zoom-visible LabelLayer layers. It then places those labels again using a
 * HitTester collision grid. run() calls refreshFrame before collectLabels, because placement needs
 * the frame and the grid that refreshFrame sets. A redraw is requested only when placeLabels
 * reports that some label changed. Scheduling, waking and stopping work the same way as in
 * FeatureLabelUpdater: schedule keeps the earliest nextRunTime once ensureStarted has set running.
 */
package app.render.thread;

import app.animation.HitTester;
import app.map.render.MapView;

import globe.MapModel;

import labels.LabelState;
import app.markers.LabelLayer;
import core.Frame;
import core.MapConfig;
import items.LabelItem;
import data.FeatureSource;
import app.layer.Layer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class LabelPlacer
  extends Thread
{
  private volatile long nextRunTime = Long.MAX_VALUE;
  private volatile boolean terminated;
  private Frame frame;
  private FeatureSource labelSource;
  /**
   * Null until the first refreshFrame that sees a projection differing from the stored one, which
   * starts out null. It is rebuilt only when the projection object changes.
   */
  private HitTester collisionGrid;
  private volatile boolean running;
  private MapModel projection;
  private MapView mapView;
  
  public LabelPlacer(MapView mapView, MapConfig config)
  {
    labelSource = config.featureSource;
    this.mapView = mapView;
    
    setPriority(1);
    start();
  }
  
  /**
   * The zoom comes from a fresh getViewState call made outside setLocked, not from the frame
   * field. Layers that return a null label list add nothing.
   */
  private boolean collectLabels()
  {
    Frame current = mapView.getViewState();
    
    List labels = new ArrayList();
    for (Layer layer : (List<Layer>)labelSource.getLayers()) {
      if ((layer.isEnabled()) && 
        (layer.isVisibleAt(current.zoom)) && 
        ((layer instanceof LabelLayer)))
      {
        List provided = ((LabelLayer)layer).getLabels();
        if (provided != null) {
          labels.addAll(provided);
        }
      }
    }
    return placeLabels(labels);
  }
  
  /**
   * Returns true when any label's placed flag may have changed. Labels without a layout state are
   * never queued, so their placed flag stays as it was.
   */
  private boolean placeLabels(List labels)
  {
    boolean changed = false;
    
    // nothing to do while every label is placed and has no state or a pinned one
    Iterator iterator = labels.iterator();
    // Example: if every label is placed and one has an unpinned state, the loop breaks and
    // placement runs. If every state is null or pinned, the method returns false without touching
    // the grid.
    while (true)
    {
      if (!iterator.hasNext()) {
        return false;
      }
      LabelItem item = (LabelItem)iterator.next();
      if (!item.getLayout().placed) {
        break;
      }
      LabelState state = (LabelState)item.getLayout().state;
      if ((state != null) && (!state.pinned)) {
        break;
      }
    }
    // pinned labels first, then higher priority, then labels already placed
    PriorityQueue queue = new PriorityQueue(labels.size() + 1, new Comparator()
    {
      
      public int compareLabels(LabelItem first, LabelItem second)
      {
        LabelState firstState = (LabelState)first.getLayout().state;
        LabelState secondState = (LabelState)second.getLayout().state;
        
        // This is reversed (second minus first), so pinned labels come first and, within pinned,
        // higher priority comes first. Example: a pinned label with priority 1 is polled before an
        // unpinned one with priority 9.
        int result = ((secondState != null) && (secondState.pinned) ? 1 : 0) - (((firstState != null) && (firstState.pinned) ? 1 : 0));
        if (result != 0) {
          return result;
        }
        result = (secondState != null ? secondState.priority : 0) - (firstState != null ? firstState.priority : 0);
        if (result != 0) {
          return result;
        }
        result = (second.getLayout().placed ? 1 : 0) - (first.getLayout().placed ? 1 : 0);
        return result;
      }
      
      @Override
      public int compare(Object first, Object second)
      {
        return compareLabels((LabelItem)first, (LabelItem)second);
      }
    });
    for (LabelItem item : (List<LabelItem>)labels) {
      if (item.getLayout().state != null) {
        queue.add(item);
      }
    }
    // The grid is reset to the current frame and emptied, so space taken in an earlier pass does
    // not block this one.
    collisionGrid.setMatrix(frame);
    collisionGrid.clear();
    for (;;)
    {
      LabelItem item = (LabelItem)queue.poll();
      if (item == null) {
        break;
      }
      boolean wasPlaced = item.getLayout().placed;
      // A label already placed first tries tryPlace(item, true). An unplaced label, or one whose
      // retry fails, falls back to tryPlaceAny.
      if ((!wasPlaced) || (!collisionGrid.tryPlace(item, true)))
      {
        boolean placed = collisionGrid.tryPlaceAny(item);
        // A label that stays unplaced is not counted as a change. A placed label that had to fall
        // back is counted even if it ends up placed again.
        if ((placed) || (wasPlaced)) {
          changed = true;
        }
        item.getLayout().placed = placed;
      }
    }
    return changed;
  }
  
  private void refreshFrame()
  {
    MapModel previous = this.projection;
    
    mapView.setLocked(true);
    try
    {
      frame = mapView.getViewState();
      this.projection = mapView.getProjection();
    }
    finally
    {
      mapView.setLocked(false);
    }
    if (this.projection != previous) {
      // The grid is built from the new projection's projector.
      collisionGrid = new HitTester(this.projection.getProjector());
    }
  }
  
  public void schedule(Layer layer, int delay)
  {
    synchronized (this)
    {
      if (running)
      {
        // Keeps the earliest pending time; requests made before ensureStarted() are dropped.
        nextRunTime = Math.min(nextRunTime, System.currentTimeMillis() + delay);
        notify();
      }
    }
  }
  
  public void requestStop()
  {
    synchronized (this)
    {
      terminated = true;
      notify();
    }
  }
  
  public boolean isIdle()
  {
    synchronized (this)
    {
      return nextRunTime == Long.MAX_VALUE;
    }
  }
  
  public void waitForStop()
  {
    try
    {
      join();
    }
    catch (InterruptedException e)
    {
      return;
    }
    // Unlike FeatureLabelUpdater, only these two references are cleared after the join.
    mapView = null;
    labelSource = null;
  }
  
  public void ensureStarted()
  {
    synchronized (this)
    {
      running = true;
      notify();
    }
  }
  
  @Override
  public void run()
  {
    long next = 0L;
    while (!terminated)
    {
      long now = System.currentTimeMillis();
      synchronized (this)
      {
        if (nextRunTime <= now + 1L)
        {
          next = 0L;
          nextRunTime = Long.MAX_VALUE;
        }
        else
        {
          next = nextRunTime;
        }
      }
      if (next == 0L)
      {
        refreshFrame();
        if (collectLabels()) {
          mapView.scheduleRedraw();
        }
      }
      else
      {
        synchronized (this)
        {
          if (terminated) {
            return;
          }
          try
          {
            // nothing scheduled: wait until notified
            long timeout = next == Long.MAX_VALUE ? 0L : next - now;
            
            wait(timeout);
          }
          catch (InterruptedException e) {}
        }
      }
    }
  }
}
