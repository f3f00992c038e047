package dalratec.composeapp.generated.resources

/**
 * The resource accessor root of this module. Each resource type is a nested object that the
 * generated accessor files extend (Res.drawable.x); the files themselves lie on the classpath under
 * composeResources/dalratec.composeapp.generated.resources/.
 */
public object Res {
  public object drawable
}
