// Stand-in of the host platform: whether AI project templates can be offered (off unless a run switches them on).
package fleet.common.ai

fun aiProjectTemplateAvailable(): Boolean = System.getProperty("fleet.ai.projectTemplates").toBoolean()
