package config;

/**
 * Settings of one image cache, handed to each Placeholder.
 */
public class ImageConfig {
}
