/*
 * Background worker thread that, when scheduled, takes a snapshot of the map view's frame and
 * projection and groups the enabled, zoom-visible features into TerrainTileTree instances keyed by
 * projector, flag, priority and layer. It then picks placements from those trees and gives each
 * feature the tile batches built from its requests. schedule() sets nextRunTime and
 * ensureStarted() sets enabled, and each one notifies the waiting thread. run() then calls
 * refresh, selectLabels and assignLabels in that order and asks the view to redraw. Only this
 * thread touches the tree, batch and feature maps while it runs, and waitForStop clears them after
 * join. Trees and batches carry over to the next pass when the same key or request comes back.
 */
package app.render.thread;

import app.animation.TerrainTileTree;
import app.map.render.MapView;

import globe.MapModel;

import mesh.Placement;
import mesh.TileBatch;
import mesh.TileMeshRequest;

import gfx.Renderer;
import core.Frame;
import core.MapConfig;
import core.RenderSettings;
import app.layer.Feature;
import data.FeatureSource;
import screen.ScreenProjector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class FeatureLabelUpdater
  extends Thread
{
  // orders placements by ascending rank
  private static final Comparator priorityComparator = new Comparator()
  {
    // Float.compare sorts NaN ranks after all other values, so such placements are polled last.
    public int comparePlacements(Placement first, Placement second)
    {
      return Float.compare(first.rank, second.rank);
    }
    
    @Override
    public int compare(Object first, Object second)
    {
      return comparePlacements((Placement)first, (Placement)second);
    }
  };
  /**
   * Long.MAX_VALUE means no pass is pending. isIdle tests for it, and run() puts it back just
   * before it starts a pass.
   */
  private volatile long nextRunTime = Long.MAX_VALUE;
  private volatile boolean terminated;
  private MapView mapView;
  private Frame frameState;
  private Renderer renderer;
  private FeatureSource featureSource;
  private RenderSettings settings;
  private MapModel projection;
  /**
   * Stays false until ensureStarted, and schedule ignores every request until then.
   */
  private volatile boolean enabled;
  /**
   * Maps each TileMeshRequest to the TileBatch made for it in the last pass. Lookups depend on the
   * requests' equals and hashCode.
   */
  private Map featureCache = new HashMap();
  private Map labelSetsByKey = new HashMap();
  /**
   * Maps each tree to the features that share it. It is refilled on every refresh.
   */
  private Map labelsByTile = new HashMap();
  /**
   * Holds the features that are disabled or not visible at the current zoom. assignLabels strips
   * their batches.
   */
  private List unplacedLabels = new ArrayList();
  
  public FeatureLabelUpdater(MapView mapView, MapConfig config)
  {
    this.mapView = mapView;
    renderer = config.renderer;
    featureSource = config.featureSource;
    settings = config.renderSettings;
    
    // start() runs here, but the new thread only waits at first, because nextRunTime starts at
    // Long.MAX_VALUE.
    setPriority(1);
    start();
  }
  
  /**
   * For every placement, each feature on the placement's owner tree adds requests to one
   * per-feature list. For example, if feature F sits on tree T and placements p1 and p2 are both
   * owned by T, F.collectRequests runs twice into the same list. Each request then gets the batch
   * cached for it in the last pass, or a new one from its source's factory.
   */
  private void assignLabels(List placements)
  {
    renderer.resetBatches();
    
    Map requestsByFeature = new HashMap();
    for (Placement placement : (List<Placement>)placements)
    {
      List features = (List)labelsByTile.get(placement.owner);
      if (features != null) {
        for (Feature feature : (List<Feature>)features)
        {
          List requests = (List)requestsByFeature.get(feature);
          if (requests == null)
          {
            requests = new ArrayList(placements.size() + 1);
            requestsByFeature.put(feature, requests);
          }
          feature.collectRequests(placement, requests);
        }
      }
    }
    // reuse batches from the previous run where the same request comes again
    Map previousCache = featureCache;
    Map cache = new HashMap();
    for (Map.Entry entry : (Set<Map.Entry>)requestsByFeature.entrySet())
    {
      Feature feature = (Feature)entry.getKey();
      List requests = (List)entry.getValue();
      
      List batches = new ArrayList(requests.size() + 1);
      for (TileMeshRequest request : (List<TileMeshRequest>)requests)
      {
        TileBatch batch = (TileBatch)previousCache.get(request);
        if (batch == null) {
          batch = request.source.factory.create(request);
        }
        cache.put(request, batch);
        batches.add(batch);
      }
      feature.setBatches(batches);
    }
    // Swapping in the new map instead of merging drops the batches for requests that did not come
    // up this pass.
    featureCache = cache;
    for (Feature feature : (List<Feature>)unplacedLabels) {
      feature.setBatches(new ArrayList());
    }
  }
  
  /**
   * Each tree splits its placements for the current frame into required and optional. Every
   * required placement is kept, lowest rank first, and optional ones are added until the list
   * holds 64. For example, 10 required and 100 optional placements give 10 plus 54; 70 required
   * give 70 and no optional ones.
   */
  private List selectLabels()
  {
    PriorityQueue requiredQueue = new PriorityQueue(128, priorityComparator);
    PriorityQueue optionalQueue = new PriorityQueue(128, priorityComparator);
    for (TerrainTileTree tree : (Collection<TerrainTileTree>)labelSetsByKey.values())
    {
      ArrayList required = new ArrayList(64);
      ArrayList optional = new ArrayList(64);
      tree.selectTiles(frameState, required, optional);
      
      requiredQueue.addAll(required);
      optionalQueue.addAll(optional);
    }
    List selected = new ArrayList(requiredQueue.size() + optionalQueue.size() + 1);
    for (Placement placement = (Placement)requiredQueue.poll(); placement != null; placement = (Placement)requiredQueue.poll()) {
      selected.add(placement);
    }
    // optional placements only fill the list up to 64 entries
    while (selected.size() < 64)
    {
      Placement placement = (Placement)optionalQueue.poll();
      if (placement == null) {
        break;
      }
      selected.add(placement);
    }
    return selected;
  }
  
  private void refresh()
  {
    // Both reads happen while the view is locked, and the finally block unlocks it even if a
    // getter throws.
    MapModel previous = this.projection;
    
    mapView.setLocked(true);
    try
    {
      frameState = mapView.getViewState();
      this.projection = mapView.getProjection();
    }
    finally
    {
      mapView.setLocked(false);
    }
    // This is an identity check, so any new projection object clears every cached batch.
    if (this.projection != previous) {
      featureCache.clear();
    }
    List features = featureSource.getFeatures();
    Map previousSets = labelSetsByKey;
    Map sets = new HashMap();
    // These two are refilled in place. The key map is built fresh and swapped in at the end, so
    // trees whose key no longer occurs are dropped.
    labelsByTile.clear();
    unplacedLabels.clear();
    for (Feature feature : (List<Feature>)features)
    {
      if ((feature.isEnabled()) && (feature.isVisibleAt(frameState.zoom)))
      {
        LabelKey key = new LabelKey(feature);
        
        // The current map is checked first so that features sharing a key in one pass share one
        // tree. The previous map is checked next so the tree from the last pass is reused.
        TerrainTileTree tree = (TerrainTileTree)sets.get(key);
        if (tree == null)
        {
          tree = (TerrainTileTree)previousSets.get(key);
          if (tree == null) {
            tree = new TerrainTileTree(featureSource.getTileSource(), key.tileId, key.priority, key.layer, this.projection, key.flagged, settings);
          }
          sets.put(key, tree);
        }
        List tileFeatures = (List)labelsByTile.get(tree);
        if (tileFeatures == null)
        {
          tileFeatures = new ArrayList();
          labelsByTile.put(tree, tileFeatures);
        }
        tileFeatures.add(feature);
      }
      else
      {
        unplacedLabels.add(feature);
      }
    }
    labelSetsByKey = sets;
  }
  
  /**
   * Example: with a pass already pending at now+500, a delay of 100 moves it to now+100, while a
   * delay of 1000 leaves it at now+500.
   */
  public void schedule(Feature feature, int delay)
  {
    synchronized (this)
    {
      if (enabled)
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
  
  /**
   * This also reports true while a pass is running, because run() resets nextRunTime before it
   * does the work.
   */
  public boolean isIdle()
  {
    synchronized (this)
    {
      return nextRunTime == Long.MAX_VALUE;
    }
  }
  
  /**
   * Blocks until run() returns, which only happens after requestStop. If the join is interrupted,
   * the method returns without clearing any references.
   */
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
    mapView = null;
    renderer = null;
    featureSource = null;
    settings = null;
    featureCache.clear();
    labelSetsByKey.clear();
    labelsByTile.clear();
    unplacedLabels.clear();
  }
  
  /**
   * This does not schedule a pass. The notify just wakes the thread, and it goes back to waiting
   * on the same nextRunTime.
   */
  public void ensureStarted()
  {
    synchronized (this)
    {
      enabled = true;
      notify();
    }
  }
  
  @Override
  public void run()
  {
    // A value of 0 means run a pass now. Any other value is the time to wait for.
    long next = 0L;
    while (!terminated)
    {
      long now = System.currentTimeMillis();
      synchronized (this)
      {
        // The one-millisecond margin treats a time that falls due within the next millisecond as
        // already due.
        if (nextRunTime <= now + 1L)
        {
          next = 0L;
          // The reset happens before the work, so a schedule call made during the pass sets a new
          // time and causes another pass.
          nextRunTime = Long.MAX_VALUE;
        }
        else
        {
          next = nextRunTime;
        }
      }
      if (next == 0L)
      {
        refresh();
        
        List placements = selectLabels();
        assignLabels(placements);
        
        mapView.scheduleRedraw();
      }
      else
      {
        synchronized (this)
        {
          // requestStop sets the flag under the same lock, so a stop that arrives after the loop
          // test is still seen before the wait begins.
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
  
  /**
   * Groups features sharing a tree: same projector, flag, priority and layer.
   */
  private static class LabelKey
  {
    final ScreenProjector tileId;
    final boolean flagged;
    final int priority;
    final int layer;
    
    LabelKey(Feature feature)
    {
      tileId = feature.getScreenProjector();
      flagged = feature.isFlagged();
      priority = feature.getPriority();
      layer = feature.getLayer();
    }
    
    @Override
    public boolean equals(Object other)
    {
      if (other == null) {
        return false;
      }
      if (getClass() != other.getClass()) {
        return false;
      }
      LabelKey key = (LabelKey)other;
      return (tileId.equals(key.tileId)) && (flagged == key.flagged) && (priority == key.priority) && (layer == key.layer);
    }
    
    @Override
    public int hashCode()
    {
      // Only priority and layer go into the hash. This agrees with equals, but keys that differ
      // only by projector or flag land in the same bucket; for example, priority 2 and layer 5
      // hash to 53.
      return priority * 24 + layer;
    }
  }
}
