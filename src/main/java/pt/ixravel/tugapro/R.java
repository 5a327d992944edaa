package pt.ixravel.tugapro;

public final class R {}
