package core;

/**
 * The map renderer's settings; its properties come with the renderer that reads them.
 */
public class RenderSettings {
}
