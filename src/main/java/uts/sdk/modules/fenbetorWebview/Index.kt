package uts.sdk.modules.fenbetorWebview
