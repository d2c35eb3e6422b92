package digital.vmstudio.code.feature.settings
