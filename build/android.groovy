// Run by gmavenplus at generate-sources. Maven puts no AAR on a class path, so each AAR is unpacked
// and stands in the class paths as its classes.jar. Then aapt makes the R classes of the app and of
// every library with resources, and the resource package that Robolectric reads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def libRes = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aarDir, "${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    def res = new File(dir, 'res')
    if (!dir.exists()) {
        new java.util.zip.ZipFile(artifact.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
        // aapt v1 reads none of these aapt2-only forms
        if (res.exists()) res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def text = f.text
            def fixed = f.parentFile.name.startsWith('values')
                    ? text.replaceAll(/<id\s+name=/, '<item type="id" name=')
                          .replaceAll(/<attr\s[^>]*name="android:[^>]*>/) { it.replaceAll(/\s+format="[^"]*"/, '') }
                    : text.replace('="@id/', '="@+id/')
            if (fixed != text) f.text = fixed
        }
    }
    if (res.list()) {
        libRes << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = handler
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-I', project.properties['framework.res'],
           '-J', rDir.path, '-F', new File(target, 'app.ap_').path,
           '-S', "${project.basedir}/src/main/res"]
libRes.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
project.addCompileSourceRoot(rDir.path)
