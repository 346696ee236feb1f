/*
 * Stand-in for the native patchgen library (libpatchgensh.so), which this project does not hold.
 * kgfpmjCommit writes the apply and recover patch ids as an assembler table: to patchgen.s in the
 * working directory, or to standard output when computing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* Appends the global label <kind>_patches with one .long for each id and a closing .long 0;
   verbose also prints "<kind> patch <id>" for each id. */
static void table(JNIEnv *env, FILE *out, const char *kind, jintArray patchids, jboolean verb)
{
  jsize n = (*env)->GetArrayLength(env, patchids);
  jint *ids = (*env)->GetIntArrayElements(env, patchids, NULL);
  jsize i;

  fprintf(out, "\t.globl %s_patches\n%s_patches:\n", kind, kind);
  for (i = 0; i < n; i++)
    {
      fprintf(out, "\t.long %d\n", (int) ids[i]);
      if (verb)
        printf("%s patch %d\n", kind, (int) ids[i]);
    }
  fprintf(out, "\t.long 0\n");
  (*env)->ReleaseIntArrayElements(env, patchids, ids, JNI_ABORT);
}

/* Returns 1 on success, 2 when patchgen.s can't be written. */
JNIEXPORT jint JNICALL Java_patchgen_kgfpmjCommit(JNIEnv *env, jobject self, jintArray apatchids,
                                                  jintArray bpatchids, jboolean verb, jboolean compute)
{
  char *text;
  size_t size;
  jint ret = 1;
  FILE *s = open_memstream(&text, &size);

  fprintf(s, "\t.data\n");
  table(env, s, "apply", apatchids, verb);
  table(env, s, "recover", bpatchids, verb);
  fclose(s);
  if (compute)
    fputs(text, stdout);
  else
    {
      FILE *f = fopen("patchgen.s", "w");
      int failed = f == NULL || fputs(text, f) == EOF;

      if ((f != NULL && fclose(f) != 0) || failed)
        {
          perror("patchgen.s");
          ret = 2;
        }
    }
  free(text);
  fflush(stdout);
  return ret;
}
