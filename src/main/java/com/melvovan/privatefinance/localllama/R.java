package com.melvovan.privatefinance.localllama;

public final class R {
    private R() {
    }
}
